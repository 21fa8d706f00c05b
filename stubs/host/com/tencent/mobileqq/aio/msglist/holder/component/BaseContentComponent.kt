/*
 * Stand-in for QQ's chat screen (the QQ app can't be had here): the message content component,
 * its chat context and list API, and the long-press menu items. Constructors and menus run
 * through XposedFramework.dispatch, where the real framework would have patched them.
 */
package com.tencent.mobileqq.aio.msglist.holder.component

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.tencent.mobileqq.activity.ChatActivity
import com.tencent.mobileqq.aio.msg.AIOMsgItem
import io.github.libxposed.api.XposedFramework

/** The chat's loaded messages, oldest first. */
class IListUIOperationApi {
    val messages = ArrayList<AIOMsgItem>()

    fun u(): List<AIOMsgItem> = messages
}

class AIOContext(val chat: ChatActivity, val listUIOperationApi: IListUIOperationApi)

abstract class BaseContentComponent(val mAIOContext: AIOContext, private val item: AIOMsgItem) {
    init {
        XposedFramework.dispatch(BaseContentComponent::class.java.declaredConstructors[0], this, arrayOf(mAIOContext, item)) { null }
    }

    fun getMsgItem(): AIOMsgItem = item

    /** The long-press menu for this message. */
    abstract fun createMenuList(): List<Any>
}

class AIOContentComponent(context: AIOContext, item: AIOMsgItem) : BaseContentComponent(context, item) {
    override fun createMenuList(): List<Any> =
        arrayListOf(ReplyMenuItem(getMsgItem(), mAIOContext.chat), CopyMenuItem(getMsgItem(), mAIOContext.chat))
}

abstract class AbsMenuItem(protected val msgItem: AIOMsgItem) {
    abstract fun h(): String

    abstract fun getId(): Int

    open fun getIcon(): Int = 0

    /** What a tap on the item does. */
    abstract fun onClick()
}

class ReplyMenuItem(msgItem: AIOMsgItem, private val chat: ChatActivity) : AbsMenuItem(msgItem) {
    override fun h() = "回复"

    override fun getId() = 1

    override fun onClick() {
        chat.replyTo = msgItem
    }
}

class CopyMenuItem(msgItem: AIOMsgItem, private val chat: ChatActivity) : AbsMenuItem(msgItem) {
    override fun h() = "复制"

    override fun getId() = 2

    override fun onClick() {
        val text = msgItem.msgRecord.elements.mapNotNull { it.textElement?.content }.joinToString("")
        (chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("msg", text))
    }
}
