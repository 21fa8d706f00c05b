/*
 * Stand-in for the QQ app's side of the module (the QQ app can't be had here): it loads the
 * module as the framework does inside QQ, and does what QQ does when its settings page, a
 * started activity or a chat's long-press menu is shown, calling through XposedFramework where
 * the module's hooks sit.
 */
package standin

import android.app.Activity
import android.app.ActivityThread
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.mobileqq.activity.ChatActivity
import com.tencent.mobileqq.aio.msglist.holder.component.AbsMenuItem
import com.tencent.mobileqq.setting.main.NewSettingConfigProvider
import com.tencent.mobileqq.setting.main.SettingGroup
import com.tencent.mobileqq.setting.main.processor.AbsItemProcessor
import com.tencent.qqnt.kernel.nativeinterface.MsgElement
import com.tencent.qqnt.kernel.nativeinterface.PicElement
import com.tencent.qqnt.kernel.nativeinterface.PttElement
import com.tencent.qqnt.kernel.nativeinterface.ReplyElement
import com.tencent.qqnt.kernel.nativeinterface.TextElement
import com.tencent.mobileqq.aio.msg.AIOMsgItem
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object QQHost {
    const val PACKAGE = "com.tencent.mobileqq"

    private var modules: List<XposedModule>? = null

    /** Loads the module once per process, as the framework does when QQ starts. */
    fun start(): List<XposedModule> {
        val loader = QQHost::class.java.classLoader!!
        return modules ?: XposedFramework.loadModules(loader, PACKAGE, loader).also { modules = it }
    }

    /** The settings page asks its config provider for its groups. */
    @Suppress("UNCHECKED_CAST")
    fun settingGroups(context: Context): List<SettingGroup> {
        val method = NewSettingConfigProvider::class.java.getDeclaredMethod("a", Context::class.java)
        return XposedFramework.call(method, NewSettingConfigProvider(), context) as List<SettingGroup>
    }

    fun title(item: Any): String = (item as? AbsItemProcessor)?.title?.toString() ?: (item as AbsMenuItem).h()

    fun tap(item: Any) = when (item) {
        is AbsItemProcessor -> item.onClick()
        else -> (item as AbsMenuItem).onClick()
    }

    /**
     * Creates the activity that the last startActivity asked for, as Android does: the
     * Instrumentation's newActivity decides the class, then the activity's lifecycle runs.
     */
    fun launchStartedActivity(): Activity? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        val newActivity = Instrumentation::class.java.getMethod(
            "newActivity", ClassLoader::class.java, String::class.java, Intent::class.java
        )
        val instrumentation = ActivityThread.currentActivityThread().instrumentation
        val activity = XposedFramework.call(
            newActivity, instrumentation, QQHost::class.java.classLoader, intent.component?.className, intent
        ) as Activity
        return ActivityController.of(activity, intent).setup().get()
    }

    /** Opens the chat screen with a peer; messages are then added with ChatActivity.addMessage. */
    fun openChat(peerUid: String, peerName: String, chatType: Int = 1): ChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("peerUid", peerUid).putExtra("peerName", peerName).putExtra("chatType", chatType)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    }

    /** A long-press on a message asks its component for the menu. */
    @Suppress("UNCHECKED_CAST")
    fun longPress(chat: ChatActivity, index: Int): List<Any> {
        val component = chat.components[index]
        return XposedFramework.call(component.javaClass.getMethod("createMenuList"), component) as List<Any>
    }

    fun text(content: String) = MsgElement().apply {
        elementType = 1
        textElement = TextElement().apply { this.content = content }
    }

    fun picture(path: String) = MsgElement().apply {
        elementType = 2
        picElement = PicElement().apply { sourcePath = path }
    }

    fun voice(words: String) = MsgElement().apply {
        elementType = 4
        pttElement = PttElement().apply { text = words }
    }

    fun reply(quoted: AIOMsgItem) = MsgElement().apply {
        val record = quoted.msgRecord
        elementType = 7
        replyElement = ReplyElement().apply {
            replayMsgId = record.msgId
            replayMsgSeq = record.msgSeq
            sourceMsgIdInRecords = record.msgId
            senderUidStr = record.senderUid
            sourceMsgSenderNick = record.sendNickName
            sourceMsgText = record.elements.mapNotNull { it.textElement?.content }.joinToString("")
        }
    }

    /** Runs the main thread's message loop until condition holds (a throw counts as not yet), for at most timeoutMs. */
    fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(condition).getOrDefault(false)) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The texts of every shown TextView under view, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The index-th TextView under view whose text is label. */
    fun find(view: View, label: String, index: Int = 0): TextView? = views(view).filterIsInstance<TextView>()
        .filter { it.text.toString() == label }.getOrNull(index)

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
