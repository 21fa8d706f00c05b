/*
 * Runs the module inside the QQHost environment and checks what its hooks add. Each hooked member
 * is hooked once, and only for the host package. The settings list gains a QAI group that reaches
 * AiSettingsActivity through the stub activity, and the message menu gains a QAI item. Asking QAI
 * sends the model a request built from the chat. The @Before start gives every test a host with
 * the module already loaded. The file ends with host-shaped menu classes, which let one test hand
 * the hook a menu whose tap is protected.
 */
package io.github.brasaza.qai

import android.app.ActivityThread
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.tencent.mobileqq.activity.ChatActivity
import com.tencent.mobileqq.activity.photo.CameraPreviewActivity
import com.tencent.mobileqq.aio.msg.AIOMsgItem
import com.tencent.mobileqq.aio.msglist.holder.component.AIOContext
import com.tencent.mobileqq.aio.msglist.holder.component.BaseContentComponent
import com.tencent.mobileqq.setting.main.NewSettingConfigProvider
import com.tencent.qqnt.kernel.nativeinterface.MsgElement
import com.tencent.qqnt.msg.KernelServiceUtil
import io.github.brasaza.qai.core.MainHook
import io.github.brasaza.qai.hook.ActivityStubManager
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.ui.AiSettingsActivity
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedModuleInterface
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.LlmProvider
import standin.QQHost

@RunWith(RobolectricTestRunner::class)
class ModuleHostTest {

    @Before
    fun load() {
        QQHost.start()
    }

    @Test
    fun moduleInstallsItsHooksOnceAndOnlyInQq() {
        val hooked = listOf(
            NewSettingConfigProvider::class.java.getDeclaredMethod("a", Context::class.java),
            BaseContentComponent::class.java.declaredConstructors.single(),
            Instrumentation::class.java.getMethod("newActivity", ClassLoader::class.java, String::class.java, Intent::class.java)
        )
        // Each of the three members carries exactly one hook after the @Before start.
        assertEquals(listOf(1, 1, 1), hooked.map { XposedFramework.hookCount(it) })

        // Starting the host again and replaying package-ready for the host package must add no
        // hooks. A load for any other package must add none either, so all three counts stay at
        // one.
        QQHost.start().single().onPackageReady(object : XposedModuleInterface.PackageReadyParam {
            override val packageName = QQHost.PACKAGE
            override val classLoader = javaClass.classLoader!!
        })
        MainHook().onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override val packageName = "com.example.other"
            override val defaultClassLoader = javaClass.classLoader!!
        })
        assertEquals(listOf(1, 1, 1), hooked.map { XposedFramework.hookCount(it) })
    }

    @Test
    fun settingsEntryIsTheThirdGroupAndOpensTheSettingsThroughTheStub() {
        val groups = QQHost.settingGroups(app)
        // The QAI group is third among five, and each group holds exactly one item.
        assertEquals(listOf("账号与安全", "消息通知", "QAI", "通用", "关于QQ与帮助"), groups.map { QQHost.title(it.items.single()) })

        QQHost.tap(groups[2].items.single())
        // The tap starts the stub activity, not AiSettingsActivity by name. Building that started
        // activity then yields AiSettingsActivity through the newActivity hook.
        assertEquals(ActivityStubManager.STUB_ACTIVITY, shadowOf(app).peekNextStartedActivity().component!!.className)
        assertTrue(QQHost.launchStartedActivity() is AiSettingsActivity)
    }

    @Test
    fun onlyTheStubIntentBuildsTheActivityItNames() {
        val newActivity = Instrumentation::class.java.getMethod("newActivity", ClassLoader::class.java, String::class.java, Intent::class.java)
        // Calls newActivity through its hook with the given class name and a target extra. It
        // returns whichever activity the hook builds.
        fun create(className: String, target: String) = XposedFramework.call(
            newActivity, ActivityThread.currentActivityThread().instrumentation, javaClass.classLoader, className,
            Intent().setClassName(app, className).putExtra(ActivityStubManager.EXTRA_TARGET_ACTIVITY, target)
        )
        // For a class name other than the stub, the target extra is ignored.
        assertTrue(create(ChatActivity::class.java.name, AiSettingsActivity::class.java.name) is ChatActivity)
        // With the stub name but a target that is not an activity, the stub class itself is built,
        // which is a CameraPreviewActivity here.
        assertTrue(create(ActivityStubManager.STUB_ACTIVITY, String::class.java.name) is CameraPreviewActivity)
    }

    @Test
    fun qaiItemComesFirstInTheMenuOnce() {
        val chat = QQHost.openChat("u_ming", "小明")
        chat.addMessage(1, "u_ming", 2001, "小明", 0, listOf(QQHost.text("在吗")))
        // A second long-press must not add QAI again, and QAI stays ahead of the host's own items
        // both times.
        repeat(2) {
            assertEquals(listOf("QAI", "回复", "复制"), QQHost.longPress(chat, 0).map { QQHost.title(it) })
        }
    }

    @Test
    fun askingAiSendsTheMessageWithQuoteFilteredHistoryPicturesAndScene() = LlmProvider().use { provider ->
        useProvider(provider)
        LlmConfig.setExcludeImage(app, true)
        LlmConfig.setExcludeVoice(app, true)
        LlmConfig.setContextCount(app, 2)
        // Makes two small PNG files. picture goes with messages 5 and 7, and quotedPicture goes
        // with the quoted message 4.
        val (picture, quotedPicture) = listOf("p.png", "q.png").map { name ->
            File(app.cacheDir, name).apply {
                outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        val chat = QQHost.openChat("g_class", "同学群", chatType = 2)
        chat.addMessage(1, "u_a", 3001, "阿强", 0, listOf(QQHost.text("很早以前")))
        chat.addMessage(2, "u_a", 3001, "阿强", 0, listOf(QQHost.text("第二句")))
        chat.addMessage(3, "u_b", 3002, "小红", 0, listOf(QQHost.text("第三句")))
        val quoted = chat.addMessage(4, "u_b", 3002, "小红", 0, listOf(QQHost.text("周末去爬山"), QQHost.picture(quotedPicture.path)))
        chat.addMessage(5, "u_a", 3001, "阿强", 0, listOf(QQHost.picture(picture.path)))
        chat.addMessage(6, "u_a", 3001, "阿强", 0, listOf(QQHost.voice("语音转文字")))
        chat.addMessage(7, "u_b", 3002, "小红", 0, listOf(QQHost.reply(quoted), QQHost.text("真的吗"), QQHost.picture(picture.path)))

        // askQai long-presses the last message, 7, which quotes message 4 and carries a picture.
        val dialog = askQai(chat)!!
        assertTrue(QQHost.runUntil { QQHost.find(dialog, "发送") != null })
        val messages = provider.requests.single().getJSONArray("messages")
        val parts = messages.getJSONObject(messages.length() - 1).getJSONArray("content")
        val text = parts.getJSONObject(0).getString("text")
        assertTrue(text.contains("Scene: 群聊（同学群）"))
        assertTrue(text.contains("Target Sender: 小红"))
        // With a count of two, message 1 falls outside. Messages 5 and 6 are a picture and a
        // voice, both excluded, and message 4 does not appear in the history. That leaves messages
        // 2 and 3, in order.
        assertTrue(text.contains("<chat_history>\n[") && text.contains("] 阿强: 第二句\n[") && text.contains("] 小红: 第三句\n</chat_history>"))
        assertFalse(text.contains("很早以前") || text.contains("语音转文字"))
        // The quote carries message 4's text, and both pictures are marked even though pictures
        // are excluded from the history.
        assertTrue(text.contains("「引用 @小红: 周末去爬山」\n真的吗[图片 #1] [图片 #2]"))
        assertTrue(text.contains("- [图片 #2]: 当前目标消息附带配图"))
        // There are three parts: the text, plus one image part for each of the two pictures.
        assertEquals(3, parts.length())
    }

    @Test
    fun anEmptyMessageIsAskedAsAPlaceholder() = LlmProvider().use { provider ->
        useProvider(provider)
        val chat = QQHost.openChat("u_ming", "小明")
        // A MsgElement with nothing set gives a message with no text, picture or voice.
        chat.addMessage(1, "u_ming", 2001, "小明", 0, listOf(MsgElement()))
        askQai(chat)
        assertTrue(QQHost.runUntil { provider.requests.isNotEmpty() })
        val messages = provider.requests.single().getJSONArray("messages")
        // With no picture attached, the last message's content is a plain string rather than a
        // parts array, and the target reads as the [消息] placeholder.
        assertTrue(messages.getJSONObject(messages.length() - 1).getString("content").contains("<target_message>\n[消息]\n</target_message>"))
    }

    @Test
    fun aMenuWithAProtectedTapAndAnUnrelatedIntGetterStillGetsAWorkingQaiItem() = LlmProvider().use { provider ->
        useProvider(provider)
        LlmConfig.setQuoteOnSend(app, true)
        val chat = QQHost.openChat("u_ming", "小明")
        val asked = chat.addMessage(1, "u_ming", 2001, "小明", 0, listOf(QQHost.text("在吗")))
        // Builds the component directly on the open chat's AIOContext, so createMenuList starts
        // from a list holding only PlainReplyItem.
        val component = PlainComponent(chat.components[0].mAIOContext, asked)
        // Calling createMenuList through the hook puts the QAI item first. It is a PlainMenuItem,
        // so it subclasses the host item's abstract type.
        val qai = (XposedFramework.call(PlainComponent::class.java.getMethod("createMenuList"), component) as List<*>)[0] as PlainMenuItem
        assertEquals("QAI", qai.h())
        // getOrder answers the same 5 as the base-class default.
        assertEquals(5, qai.getOrder())
        assertEquals(0, qai.getIconRes()) // this host has no qui_ai_summarize drawable

        // click is protected, so it is made accessible and invoked by reflection.
        PlainMenuItem::class.java.getDeclaredMethod("click").apply { isAccessible = true }.invoke(qai)
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(QQHost.runUntil { QQHost.find(root, "发送") != null })
        KernelServiceUtil.ready = false // so the reply goes through the host's 回复 item and the input box
        try {
            QQHost.find(root, "发送")!!.performClick()
            // Advances the main looper by one second, so posts delayed by the send run before
            // polling starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(QQHost.runUntil { chat.messages.size == 2 })
        } finally {
            KernelServiceUtil.ready = true
        }
        // With quote-on-send on, the sent reply carries a reply element pointing at the asked
        // message's id.
        assertEquals(asked.msgRecord.msgId, chat.messages.last().msgRecord.elements[0].replyElement!!.replayMsgId)
    }
}

/** A host menu shape whose tap is protected and whose icon getter sits below an unrelated int getter. */
abstract class IconMenuItem {
    abstract fun getIconRes(): Int
}

/**
 * Any concrete item has to supply h, getItemId, the inherited getIconRes and click, while getOrder
 * has a default of 5.
 */
abstract class PlainMenuItem : IconMenuItem() {
    abstract fun h(): String

    open fun getOrder(): Int = 5

    abstract fun getItemId(): Int

    /**
     * Because click is protected, code outside the class hierarchy can reach it only through
     * reflection.
     */
    protected abstract fun click()
}

class PlainReplyItem(private val chat: ChatActivity, private val msg: AIOMsgItem) : PlainMenuItem() {
    override fun h() = "回复"

    override fun getItemId() = 1

    override fun getIconRes() = 0

    /**
     * Only records the message as the chat's replyTo.
     */
    override fun click() {
        chat.replyTo = msg
    }
}

class PlainComponent(context: AIOContext, item: AIOMsgItem) : BaseContentComponent(context, item) {
    /**
     * Offers only the reply item. Any QAI entry in the returned list is added by the hook on
     * createMenuList.
     */
    override fun createMenuList(): List<Any> = arrayListOf(PlainReplyItem(mAIOContext.chat, getMsgItem()))
}
