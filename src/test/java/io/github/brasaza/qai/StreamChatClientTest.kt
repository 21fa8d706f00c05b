/*
 * Calls StreamChatClient.startStream directly against the LlmProvider and records every callback.
 * Streamed chunks add up to the full text, and reasoning arrives separately. A blank key or an
 * HTTP error ends in a single onError. ContextCompressor summarises a long session while keeping
 * its recent turns. The provider's reply describes what it received, so the assertions read the
 * request both from the answer and from provider.requests.
 */
package io.github.brasaza.qai

import android.graphics.Bitmap
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.memory.ContextCompressor
import io.github.brasaza.qai.llm.memory.MemoryTurn
import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import io.github.brasaza.qai.llm.net.StreamChatClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LlmProvider
import standin.QQHost

@RunWith(RobolectricTestRunner::class)
class StreamChatClientTest {

    /**
     * Keeps chunks and reasoning, and logs every terminal call in ends, so a test can check that
     * exactly one onComplete or onError came.
     */
    private class Recorder : StreamChatClient.Callback {
        val chunks = mutableListOf<String>()
        val reasoning = StringBuilder()
        val ends = mutableListOf<String>()
        override fun onChunk(chunk: String) { chunks.add(chunk) }
        override fun onReasoning(chunk: String) { reasoning.append(chunk) }
        override fun onComplete(fullText: String) { ends.add("complete:$fullText") }
        override fun onError(error: String) { ends.add("error:$error") }
    }

    @Test
    fun streamsChunksReasoningAndTheFullText() = LlmProvider().use { provider ->
        val image = File(app.cacheDir, "a.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val r = Recorder()
        // Nothing waits after startStream: the assertions expect every callback to have arrived by
        // the time it returns.
        StreamChatClient().startStream(
            provider.baseUrl, "sk-1", "qai-chat", "系统提示", "你好", listOf(MemoryTurn("早", "早上好")), 0.5f, 64, r,
            imagePaths = listOf(image.path, "/missing.png"), reasoningEffort = LlmConfig.REASONING_MEDIUM
        )
        // The provider counts three prior messages and one image. The three messages are the
        // system prompt plus the history turn's two, and /missing.png does not exist, so only one
        // image is counted.
        val reply = "收到「你好」（前文 3 条，图片 1 张，模型 qai-chat，温度 0.5）"
        assertEquals(listOf("complete:$reply"), r.ends)
        assertTrue(r.chunks.size > 1)
        assertEquals(reply, r.chunks.joinToString(""))
        // REASONING_MEDIUM is sent as medium.
        assertEquals("以 medium 强度思考了 3 条前文", r.reasoning.toString())

        val request = provider.requests.single()
        assertEquals(64, request.getInt("max_tokens"))
        val messages = request.getJSONArray("messages")
        // The history turn becomes a user message and an assistant message, placed between the
        // system prompt and the new user message.
        assertEquals(listOf("system", "user", "assistant", "user"), (0 until messages.length()).map { messages.getJSONObject(it).getString("role") })
        val parts = messages.getJSONObject(3).getJSONArray("content")
        // The image part follows the text as a base64 PNG data URL.
        assertTrue(parts.getJSONObject(1).getJSONObject("image_url").getString("url").startsWith("data:image/png;base64,"))
    }

    @Test
    fun invalidCredentialsAndHttpErrorsEndInOnErrorOnly() = LlmProvider().use { provider ->
        val blankKey = Recorder()
        // A key of only spaces counts as unset, so onError comes and no request is sent.
        StreamChatClient().startStream(provider.baseUrl, " ", "m", "s", "u", emptyList(), 0.7f, 0, blankKey)
        assertEquals(listOf("error:API Key 未设置"), blankKey.ends)
        assertTrue(provider.requests.isEmpty())

        val notFound = Recorder()
        // Without /v1 the provider answers 404, which is reported as an error starting with HTTP
        // 404.
        StreamChatClient().startStream(provider.baseUrl.removeSuffix("/v1"), "sk-1", "m", "s", "u", emptyList(), 0.7f, 0, notFound)
        assertEquals(1, notFound.ends.size)
        assertTrue(notFound.ends.single().startsWith("error:HTTP 404: "))
    }

    @Test
    fun compressionSummarisesOldTurnsOverTheThresholdAndKeepsTheRecentOnesAndThoseSavedMeanwhile() = LlmProvider().use { provider ->
        useProvider(provider)
        LlmConfig.setContextCompressEnabled(app, true)
        // Each long question has more than 100 characters, so five turns pass the 500 threshold,
        // while the three short turns stay well below it.
        LlmConfig.setContextCompressThreshold(app, 500)
        LlmConfig.setContextCompressKeepTurns(app, 2)
        SessionMemoryManager.clearAllSessions(app)
        for (i in 1..5) SessionMemoryManager.saveTurn(app, "friend_long", "长", "FRIEND", "问题$i " + "长".repeat(100), "回答$i")
        for (i in 1..3) SessionMemoryManager.saveTurn(app, "friend_short", "短", "FRIEND", "问题$i", "回答$i")
        // Saves a sixth turn while the summary request is being answered, so the compressor has to
        // keep a turn saved during its own request.
        provider.beforeReply = { SessionMemoryManager.saveTurn(app, "friend_long", "长", "FRIEND", "问题6", "回答6") }

        ContextCompressor.triggerCompressionIfNeeded(app, "friend_short")
        ContextCompressor.triggerCompressionIfNeeded(app, "friend_long")
        // Waits until the long session has a summary.
        assertTrue(QQHost.runUntil { SessionMemoryManager.getSession(app, "friend_long")!!.summary.isNotBlank() })
        val long = SessionMemoryManager.getSession(app, "friend_long")!!
        // Keep-turns 2 keeps turns 4 and 5. Turn 6 came in meanwhile and is kept too, while turns
        // 1 to 3 went into the summary.
        assertEquals(listOf("回答4", "回答5", "回答6"), long.turns.map { it.assistantReply })
        assertTrue(long.summary.contains("User: 问题3"))
        assertTrue(!long.summary.contains("问题4"))

        val short = SessionMemoryManager.getSession(app, "friend_short")!!
        assertEquals(3, short.turns.size)
        assertEquals("", short.summary)
        // Only the long session sent a summary request.
        assertEquals(1, provider.requests.size)
    }
}
