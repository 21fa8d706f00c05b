/*
 * Stand-in for QQ's chat screen (the QQ app can't be had here): titled with the peer's name, it
 * holds the loaded messages and their components, the input box and a 发送 button that sends the
 * input (quoting the message picked with 回复) through the kernel message service.
 */
package com.tencent.mobileqq.activity

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.mobileqq.aio.msg.AIOMsgItem
import com.tencent.mobileqq.aio.msglist.holder.component.AIOContentComponent
import com.tencent.mobileqq.aio.msglist.holder.component.AIOContext
import com.tencent.mobileqq.aio.msglist.holder.component.IListUIOperationApi
import com.tencent.qqnt.kernel.nativeinterface.MsgElement
import com.tencent.qqnt.kernel.nativeinterface.MsgRecord
import com.tencent.qqnt.kernelpublic.nativeinterface.Contact
import com.tencent.qqnt.msg.KernelServiceUtil
import standin.QQHost

class ChatActivity : Activity() {
    val selfUid = "u_self"
    val selfUin = 10001L
    lateinit var peerUid: String
    var chatType = 1
    private val listApi = IListUIOperationApi()
    private lateinit var aioContext: AIOContext
    val components = ArrayList<AIOContentComponent>()
    lateinit var input: EditText
    /** The message that the next sent one quotes, picked with 回复. */
    var replyTo: AIOMsgItem? = null

    val messages: List<AIOMsgItem> get() = listApi.messages

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        peerUid = intent.getStringExtra("peerUid") ?: "u_peer"
        chatType = intent.getIntExtra("chatType", 1)
        title = intent.getStringExtra("peerName") ?: peerUid
        aioContext = AIOContext(this, listApi)
        KernelServiceUtil.service.chats[peerUid] = this
        input = EditText(this)
        val send = TextView(this).apply {
            text = "发送"
            setOnClickListener { sendInput() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(send)
        })
    }

    /** Adds a message to the chat and builds its content component. */
    fun addMessage(msgId: Long, senderUid: String, senderUin: Long, senderName: String, sendType: Int, elements: List<MsgElement>): AIOMsgItem {
        val record = MsgRecord(
            msgId, messages.size + 1L, System.currentTimeMillis() / 1000, chatType, peerUid, title.toString(),
            senderUid, senderUin, sendType, senderName, ArrayList(elements)
        )
        val item = AIOMsgItem(record)
        listApi.messages.add(item)
        components.add(AIOContentComponent(aioContext, item))
        return item
    }

    private fun sendInput() {
        val text = input.text.toString()
        if (text.isBlank()) return
        val service = KernelServiceUtil.service
        val elements = ArrayList<MsgElement>()
        replyTo?.let { elements.add(QQHost.reply(it)) }
        elements.add(QQHost.text(text))
        service.sendMsg(service.generateMsgUniqueId(chatType), Contact(chatType, peerUid, ""), elements, HashMap<Int, Any>(), null)
        input.setText("")
        replyTo = null
    }
}
