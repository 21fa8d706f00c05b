package io.github.brasaza.qai.example

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.TextView
import io.github.brasaza.qai.R
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.preset.PresetRegistry
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.LlmProvider
import standin.QQHost

/**
 * The start: QQ (its stand-in) loads the module as the Xposed framework does, opens the settings
 * page and a chat, and asks the module's AI about a message, against the LLM provider stand-in.
 * Run it with: mvn -q test -Dtest=QaiExample
 */
@RunWith(RobolectricTestRunner::class)
class QaiExample {
    @Test
    fun run() = LlmProvider().use { provider ->
        val app = RuntimeEnvironment.getApplication()
        // The user's own settings: the custom provider, pointed at the stand-in on this machine.
        LlmConfig.setSelectedPreset(app, PresetRegistry.CUSTOM)
        LlmConfig.setCustomBaseUrl(app, provider.baseUrl)
        LlmConfig.setApiKey(app, PresetRegistry.CUSTOM, "sk-example-key-0001")
        LlmConfig.setModel(app, PresetRegistry.CUSTOM, "qai-chat")
        LlmConfig.setMultiChoiceEnabled(app, true)
        LlmConfig.setQuoteOnSend(app, true)
        println("LLM provider stand-in: ${provider.baseUrl}")

        val modules = QQHost.start()
        println("Loaded into ${QQHost.PACKAGE}: ${modules.map { it.javaClass.name }}")

        val groups = QQHost.settingGroups(app)
        println("\n== QQ settings page ==")
        groups.forEachIndexed { i, group -> println("  group $i: ${group.items.map { QQHost.title(it) }}") }
        QQHost.tap(groups.flatMap { it.items }.first { QQHost.title(it) == "QAI" })
        val settings = QQHost.launchStartedActivity()!!
        println("Tapping QAI opened: ${settings.javaClass.name}")
        for ((label, id) in listOf(
            "服务商" to R.id.tvProviderValue, "接口地址" to R.id.tvBaseUrlValue, "API 密钥" to R.id.tvApiKeyValue,
            "模型" to R.id.tvModelValue, "角色" to R.id.tvRoleValue, "上下文条数" to R.id.tvContextCountValue
        )) println("  $label: ${settings.findViewById<TextView>(id).text}")
        settings.finish()

        println("\n== Chat with 小明 ==")
        val chat = QQHost.openChat("u_xiaoming", "小明")
        val picture = File(app.cacheDir, "dinner.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val ask = chat.addMessage(9001, "u_xiaoming", 20002, "小明", 0, listOf(QQHost.text("今晚一起吃饭吗？")))
        chat.addMessage(9002, "u_xiaoming", 20002, "小明", 0, listOf(QQHost.picture(picture.path)))
        chat.addMessage(9003, "u_xiaoming", 20002, "小明", 0, listOf(QQHost.reply(ask), QQHost.text("就去这家吧，你几点有空？")))
        chat.messages.forEach { m -> println("  ${m.msgRecord.sendNickName}: ${m.msgRecord.elements.map { it.elementType }}") }

        val menu = QQHost.longPress(chat, chat.components.size - 1)
        println("Long-press menu: ${menu.map { QQHost.title(it) }}")
        QQHost.tap(menu.first { QQHost.title(it) == "QAI" })
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null) println("Toast: $toast")
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        QQHost.runUntil { QQHost.find(root, "发送") != null || QQHost.texts(root).contains("生成失败") }
        println("\n== QAI reply dialog ==")
        QQHost.texts(root).filter { it.isNotBlank() }.forEach { println("  | ${it.replace("\n", "\n  | ")}") }

        QQHost.find(root, "发送")?.performClick()
        QQHost.runUntil { chat.messages.size > 3 }
        val sent = chat.messages.last().msgRecord
        println("\n== Message service received (msgId ${sent.msgId}) ==")
        sent.elements.forEach { e ->
            e.replyElement?.let { println("  quote of msgId ${it.replayMsgId}: ${it.sourceMsgText}") }
            e.textElement?.let { println("  text: ${it.content}") }
        }
    }
}
