package io.github.brasaza.qai.llm.net

import android.util.Base64
import io.github.brasaza.qai.llm.memory.MemoryTurn
import io.github.brasaza.qai.llm.utils.ModelUtil
import java.io.File
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 流式对话客户端：以 SSE 方式读取 chat/completions 的增量输出。
 * startStream 会阻塞到流结束，调用方需放在后台线程。
 */
class StreamChatClient {

    interface Callback {
        fun onChunk(chunk: String)
        fun onReasoning(chunk: String)
        fun onComplete(fullText: String)
        fun onError(error: String)
    }

    @Volatile
    private var call: Call? = null

    /**
     * Exactly one of onComplete and onError is called. An invalid credential ends in onError
     * before any request is made.
     */
    fun startStream(
        baseUrl: String,
        apiKey: String,
        model: String,
        systemPrompt: String,
        userPrompt: String,
        history: List<MemoryTurn>,
        temperature: Float,
        maxTokens: Int,
        callback: Callback,
        imagePaths: List<String> = emptyList(),
        reasoningEffort: Int = 0
    ) {
        val credentials = OpenAICompatClient.prepareCredentials(baseUrl, apiKey)
        if (credentials.isInvalid) {
            callback.onError(credentials.error ?: "")
            return
        }

        val messages = JSONArray()
        messages.put(JSONObject().put("role", "system").put("content", systemPrompt))
        // Each stored turn becomes a user message followed by the assistant's reply.
        for (turn in history) {
            messages.put(JSONObject().put("role", "user").put("content", turn.userPrompt))
            messages.put(JSONObject().put("role", "assistant").put("content", turn.assistantReply))
        }
        val imageParts = imagePaths.mapNotNull { imageUrlPart(it) }
        val userContent: Any = if (imageParts.isEmpty()) userPrompt else JSONArray().apply {
            put(JSONObject().put("type", "text").put("text", userPrompt))
            imageParts.forEach { put(it) }
        }
        messages.put(JSONObject().put("role", "user").put("content", userContent))

        val reqJson = JSONObject().apply {
            put("model", model)
            put("messages", messages)
            put("stream", true)
            if (ModelUtil.supportsTemperature(model)) put("temperature", temperature)
            // 0 means no limit, so the field is left out.
            if (maxTokens > 0) put("max_tokens", maxTokens)
        }
        ModelUtil.applyReasoningParameters(reqJson, credentials.baseUrl, model, reasoningEffort)

        val request = Request.Builder()
            .url("${credentials.baseUrl}/chat/completions")
            .header("Authorization", "Bearer ${credentials.apiKey}")
            .header("Accept", "text/event-stream")
            .post(reqJson.toString().toRequestBody(OpenAICompatClient.JSON_MEDIA_TYPE))
            .build()

        val fullText = StringBuilder()
        val error: String? = try {
            OpenAICompatClient.httpClient.newCall(request).also { call = it }.execute().use { response ->
                if (!response.isSuccessful) {
                    "HTTP ${response.code}: ${response.body?.string() ?: ""}"
                } else {
                    val source = response.body!!.source()
                    while (true) {
                        val line = source.readUtf8Line() ?: break
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data == "[DONE]") break
                        // A line that is not JSON, or has no delta, is skipped.
                        val delta = runCatching {
                            JSONObject(data).optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")
                        }.getOrNull() ?: continue
                        val reasoning = (delta.opt("reasoning_content") as? String) ?: (delta.opt("reasoning") as? String)
                        if (!reasoning.isNullOrEmpty()) callback.onReasoning(reasoning)
                        val content = delta.opt("content") as? String
                        if (!content.isNullOrEmpty()) {
                            fullText.append(content)
                            callback.onChunk(content)
                        }
                    }
                    null
                }
            }
        } catch (e: Exception) {
            e.localizedMessage ?: e.toString()
        }
        if (error != null) callback.onError(error) else callback.onComplete(fullText.toString())
    }

    /** Stops a running stream; it then ends in onError. */
    fun cancel() {
        call?.cancel()
    }

    companion object {
        /** An image_url part holding the file as a base64 data URL, or null when it can't be read. */
        fun imageUrlPart(path: String): JSONObject? {
            val bytes = runCatching { File(path).readBytes() }.getOrNull() ?: return null
            if (bytes.isEmpty()) return null
            val mime = if (path.endsWith(".png", ignoreCase = true)) "image/png" else "image/jpeg"
            val url = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            return JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", url))
        }
    }
}
