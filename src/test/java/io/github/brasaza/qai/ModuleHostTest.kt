package io.github.brasaza.qai

import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.tencent.mobileqq.aio.msglist.holder.component.BaseContentComponent
import com.tencent.mobileqq.setting.main.NewSettingConfigProvider
import com.tencent.qqnt.kernel.nativeinterface.MsgElement
import io.github.brasaza.qai.core.MainHook
import io.github.brasaza.qai.hook.ActivityStubManager
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.ui.AiSettingsActivity
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedModuleInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        assertEquals(listOf(1, 1, 1), hooked.map { XposedFramework.hookCount(it) })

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
        assertEquals(listOf("账号与安全", "消息通知", "QAI", "通用", "关于QQ与帮助"), groups.map { QQHost.title(it.items.single()) })

        QQHost.tap(groups[2].items.single())
        assertEquals(ActivityStubManager.STUB_ACTIVITY, shadowOf(app).peekNextStartedActivity().component!!.className)
        assertTrue(QQHost.launchStartedActivity() is AiSettingsActivity)
    }

    @Test
    fun qaiItemComesFirstInTheMenuOnce() {
        val chat = QQHost.openChat("u_ming", "小明")
        chat.addMessage(1, "u_ming", 2001, "小明", 0, listOf(QQHost.text("在吗")))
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

        val dialog = askQai(chat)!!
        assertTrue(QQHost.runUntil { QQHost.find(dialog, "发送") != null })
        val messages = provider.requests.single().getJSONArray("messages")
        val parts = messages.getJSONObject(messages.length() - 1).getJSONArray("content")
        val text = parts.getJSONObject(0).getString("text")
        assertTrue(text.contains("Scene: 群聊（同学群）"))
        assertTrue(text.contains("Target Sender: 小红"))
        assertTrue(text.contains("<chat_history>\n[") && text.contains("] 阿强: 第二句\n[") && text.contains("] 小红: 第三句\n</chat_history>"))
        assertFalse(text.contains("很早以前") || text.contains("语音转文字"))
        assertTrue(text.contains("「引用 @小红: 周末去爬山」\n真的吗[图片 #1] [图片 #2]"))
        assertTrue(text.contains("- [图片 #2]: 当前目标消息附带配图"))
        assertEquals(3, parts.length())
    }

    @Test
    fun anEmptyMessageIsAskedAsAPlaceholder() = LlmProvider().use { provider ->
        useProvider(provider)
        val chat = QQHost.openChat("u_ming", "小明")
        chat.addMessage(1, "u_ming", 2001, "小明", 0, listOf(MsgElement()))
        askQai(chat)
        assertTrue(QQHost.runUntil { provider.requests.isNotEmpty() })
        val messages = provider.requests.single().getJSONArray("messages")
        assertTrue(messages.getJSONObject(messages.length() - 1).getString("content").contains("<target_message>\n[消息]\n</target_message>"))
    }
}
