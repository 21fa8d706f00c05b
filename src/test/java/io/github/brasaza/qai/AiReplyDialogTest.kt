package io.github.brasaza.qai

import android.graphics.Bitmap
import com.tencent.mobileqq.activity.ChatActivity
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.memory.MemoryTurn
import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.LlmProvider
import standin.QQHost

@RunWith(RobolectricTestRunner::class)
class AiReplyDialogTest {
    private lateinit var chat: ChatActivity

    @Before
    fun openChat() {
        QQHost.start()
        SessionMemoryManager.clearAllSessions(app)
        chat = QQHost.openChat("u_hong", "小红")
    }

    /** Asks QAI about the last message and waits until the reply's candidates (or an error) show. */
    private fun askAndWait() = askQai(chat)!!.also { root ->
        assertTrue(QQHost.runUntil { QQHost.find(root, "发送") != null || QQHost.texts(root).contains("生成失败") })
    }

    @Test
    fun replyIsShownAndSendingQuotesTheMessageAndRemembersTheTurn() = LlmProvider().use { provider ->
        useProvider(provider)
        LlmConfig.setQuoteOnSend(app, true)
        LlmConfig.setSessionMemoryEnabled(app, true)
        LlmConfig.setReasoningEffort(app, LlmConfig.REASONING_LOW)
        val asked = chat.addMessage(7, "u_hong", 4001, "小红", 0, listOf(QQHost.text("周末去爬山吗")))

        val root = askAndWait()
        val reply = QQHost.texts(root).single { it.startsWith("收到「") }
        assertTrue(reply.endsWith("（前文 1 条，图片 0 张，模型 qai-chat，温度 0.7）"))
        assertTrue(QQHost.texts(root).contains("思考：以 low 强度思考了 1 条前文"))

        QQHost.find(root, "发送")!!.performClick()
        assertTrue(QQHost.runUntil { chat.messages.size == 2 })
        val sent = chat.messages.last().msgRecord
        assertEquals(1, sent.sendType)
        assertEquals(asked.msgRecord.msgId, sent.elements[0].replyElement!!.replayMsgId)
        assertEquals(reply, sent.elements[1].textElement!!.content)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val memory = SessionMemoryManager.getSession(app, "friend_u_hong")!!
        assertEquals("小红", memory.sessionTitle)
        assertEquals(listOf(reply), memory.turns.map { it.assistantReply })
        assertTrue(memory.turns.single().userPrompt.contains("周末去爬山吗"))
    }

    @Test
    fun fillPutsTheReplyIntoTheChatInput() = LlmProvider().use { provider ->
        useProvider(provider)
        chat.addMessage(7, "u_hong", 4001, "小红", 0, listOf(QQHost.text("在吗")))
        chat.input.setText("草稿")
        val root = askAndWait()
        val reply = QQHost.texts(root).single { it.startsWith("收到「") }
        QQHost.find(root, "填入")!!.performClick()
        assertTrue(QQHost.runUntil { chat.input.text.toString() == "草稿 $reply" })
        assertEquals(1, chat.messages.size)
    }

    @Test
    fun multiChoiceSplitsTheReplyIntoCandidates() = LlmProvider().use { provider ->
        useProvider(provider)
        LlmConfig.setMultiChoiceEnabled(app, true)
        chat.addMessage(7, "u_hong", 4001, "小红", 0, listOf(QQHost.text("吃了吗")))
        val root = askAndWait()
        assertEquals(3, QQHost.texts(root).count { it == "发送" })
        assertTrue(QQHost.texts(root).contains("前面的 1 条消息我也看了"))
        assertFalse(QQHost.texts(root).any { it.contains("<<<OPTION>>>") })

        QQHost.find(root, "发送", 1)!!.performClick()
        assertTrue(QQHost.runUntil { chat.messages.size == 2 })
        assertEquals("前面的 1 条消息我也看了", chat.messages.last().msgRecord.elements.single().textElement!!.content)
    }

    @Test
    fun sessionSummaryAndTurnsGoWithTheRequest() = LlmProvider().use { provider ->
        useProvider(provider)
        LlmConfig.setSessionMemoryEnabled(app, true)
        SessionMemoryManager.saveTurn(app, "friend_u_hong", "小红", "FRIEND", "旧问题", "旧回答")
        SessionMemoryManager.updateSummary(app, "friend_u_hong", "小红喜欢爬山", listOf(MemoryTurn("旧问题", "旧回答")))
        chat.addMessage(7, "u_hong", 4001, "小红", 0, listOf(QQHost.text("去哪")))
        askAndWait()

        val messages = provider.requests.single().getJSONArray("messages")
        assertTrue(messages.getJSONObject(0).getString("content").endsWith("小红喜欢爬山"))
        assertEquals("旧问题", messages.getJSONObject(1).getString("content"))
        assertEquals("旧回答", messages.getJSONObject(2).getString("content"))
        assertEquals(4, messages.length())
    }

    @Test
    fun visionDescriptionsReplaceTheImages() = LlmProvider().use { provider ->
        useProvider(provider)
        LlmConfig.setVisionCaptionEnabled(app, true)
        LlmConfig.setVisionBaseUrl(app, provider.baseUrl)
        LlmConfig.setVisionApiKey(app, "vk-test-key-0000")
        LlmConfig.setVisionModel(app, "qai-vision")
        val picture = File(app.cacheDir, "v.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        chat.addMessage(7, "u_hong", 4001, "小红", 0, listOf(QQHost.picture(picture.path)))
        val root = askAndWait()

        val (vision, main) = provider.requests.toList()
        assertEquals("qai-vision", vision.getString("model"))
        assertFalse(vision.optBoolean("stream"))
        val content = main.getJSONArray("messages").getJSONObject(1).getString("content")
        assertTrue(content.contains("<image_descriptions>\n图片 1：收到「请客观"))
        assertTrue(QQHost.texts(root).single { it.startsWith("收到「") }.contains("图片 0 张"))
    }

    @Test
    fun aProviderErrorIsShownInTheDialog() = LlmProvider().use { provider ->
        useProvider(provider, provider.baseUrl.removeSuffix("/v1"))
        chat.addMessage(7, "u_hong", 4001, "小红", 0, listOf(QQHost.text("在吗")))
        val root = askAndWait()
        assertTrue(QQHost.texts(root).any { it.startsWith("错误信息：HTTP 404") })
        assertTrue(QQHost.find(root, "发送") == null)
    }
}
