/*
 * Talks to OpenAI-style HTTP endpoints to list models and to request chat completions. Each public
 * method first runs prepareCredentials and, if the URL or key is blank, returns that error with
 * zero duration and code 0. Otherwise it builds a request against the normalized base URL with a
 * Bearer key. Calls use execute, so they block the calling thread. Results are folded into
 * LlmResponse: a non-2xx reply gives its status and raw body as the error, and a thrown exception
 * gives its message with code 0. Successful bodies are parsed leniently. The connection test uses
 * a derived client with a 15-second overall call limit.
 */
package io.github.brasaza.qai.llm.net

import io.github.brasaza.qai.llm.model.Credentials
import io.github.brasaza.qai.llm.model.LlmResponse
import io.github.brasaza.qai.llm.utils.ModelUtil
import io.github.brasaza.qai.llm.utils.UrlNormalizer
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object OpenAICompatClient {

    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * The shared client allows 20 s to connect and 60 s between reads, with no whole-call limit.
     * testClient is built from it with newBuilder, so it reuses the same connection pool and adds
     * a 15 s cap on the whole call.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    
    // Fast test client
    private val testClient = httpClient.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The URL is checked first, so a blank URL with a blank key reports only the URL error. The
     * key error still keeps the normalized URL. A key is trimmed before the blank check: "  abc  "
     * becomes "abc".
     */
    fun prepareCredentials(baseUrl: String?, apiKey: String?): Credentials {
        val normalizedUrl = UrlNormalizer.normalizeBaseUrl(baseUrl)
        if (normalizedUrl.isBlank()) {
            return Credentials(
                baseUrl = "",
                apiKey = "",
                error = "API Base URL 不能为空"
            )
        }

        val normalizedKey = apiKey?.trim().orEmpty()
        if (normalizedKey.isBlank()) {
            return Credentials(
                baseUrl = normalizedUrl,
                apiKey = "",
                error = "API Key 未设置"
            )
        }

        return Credentials(baseUrl = normalizedUrl, apiKey = normalizedKey)
    }

    fun fetchModels(baseUrl: String, apiKey: String): LlmResponse<List<String>> {
        val credentials = prepareCredentials(baseUrl, apiKey)
        if (credentials.isInvalid) {
            return LlmResponse(null, credentials.error, 0, 0)
        }

        val startTime = System.currentTimeMillis()
        val url = "${credentials.baseUrl}/models"
        
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${credentials.apiKey}")
            .get()
            .build()

        return try {
            // use closes the response on every path, including the early return below. durationMs
            // is taken before the body is read.
            httpClient.newCall(request).execute().use { response ->
                val durationMs = System.currentTimeMillis() - startTime
                val bodyStr = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // This non-local return leaves fetchModels from inside the use lambda.
                    return LlmResponse(null, "HTTP ${response.code}: $bodyStr", durationMs, response.code)
                }
                // Ids are deduplicated in first-seen order and then narrowed to those ModelUtil
                // counts as text generation. A 2xx body that does not parse yields an empty list,
                // which isSuccess still treats as success.
                val ids = parseModelIds(bodyStr).filter { ModelUtil.isTextGenerationModel(it) }
                LlmResponse(ids, null, durationMs, response.code)
            }
        } catch (e: Exception) {
            // Exceptions from executing the call or reading the body report code 0, which keeps
            // them apart from HTTP failures.
            LlmResponse(null, e.localizedMessage ?: e.toString(), System.currentTimeMillis() - startTime, 0)
        }
    }

    /**
     * Sends a fixed one-message prompt at temperature 0.1 through testClient, so a stalled
     * endpoint fails within 15 s overall instead of relying on the read timeout alone.
     */
    fun testChatCompletions(baseUrl: String, apiKey: String, model: String): LlmResponse<String> {
        val credentials = prepareCredentials(baseUrl, apiKey)
        if (credentials.isInvalid) {
            return LlmResponse(null, credentials.error, 0, 0)
        }

        val messagesArray = org.json.JSONArray().apply {
            put(JSONObject().put("role", "user").put("content", "Hello! Please reply 'OK'."))
        }

        return chatCompletionsInternal(credentials, model, messagesArray, 0.1f, testClient)
    }

    /**
     * messages is inserted as the request's messages array exactly as given, without any checking.
     */
    fun chatCompletions(
        baseUrl: String,
        apiKey: String,
        model: String,
        messages: org.json.JSONArray,
        temperature: Float
    ): LlmResponse<String> {
        val credentials = prepareCredentials(baseUrl, apiKey)
        if (credentials.isInvalid) {
            return LlmResponse(null, credentials.error, 0, 0)
        }

        return chatCompletionsInternal(credentials, model, messages, temperature, httpClient)
    }

    private fun chatCompletionsInternal(
        credentials: Credentials,
        model: String,
        messages: org.json.JSONArray,
        temperature: Float,
        client: OkHttpClient
    ): LlmResponse<String> {
        val startTime = System.currentTimeMillis()
        val url = "${credentials.baseUrl}/chat/completions"

        val reqJson = JSONObject().apply {
            put("model", model)
            put("messages", messages)
            // The temperature field is sent only when ModelUtil reports that the model accepts it.
            if (ModelUtil.supportsTemperature(model)) {
                put("temperature", temperature)
            }
        }
        // ModelUtil receives the finished body together with the base URL and model, after the
        // base fields are set.
        ModelUtil.applyReasoningParameters(reqJson, credentials.baseUrl, model)

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${credentials.apiKey}")
            .post(reqJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val durationMs = System.currentTimeMillis() - startTime
                val bodyStr = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    return LlmResponse(null, "HTTP ${response.code}: $bodyStr", durationMs, response.code)
                }
                val result = parseFirstChoiceContent(bodyStr)
                // A 2xx reply with missing or blank content is still reported as an error, with
                // the raw body attached.
                if (result.isNullOrBlank()) {
                    LlmResponse(null, "返回内容为空: $bodyStr", durationMs, response.code)
                } else {
                    LlmResponse(result, null, durationMs, response.code)
                }
            }
        } catch (e: Exception) {
            LlmResponse(null, e.localizedMessage ?: e.toString(), System.currentTimeMillis() - startTime, 0)
        }
    }

    /**
     * Only the first choice is read. Malformed JSON, no choices, no message, or a missing or null
     * content all give null.
     */
    private fun parseFirstChoiceContent(bodyStr: String): String? {
        try {
            val root = JSONObject(bodyStr)
            val choices = root.optJSONArray("choices") ?: return null
            if (choices.length() == 0) return null
            val choice = choices.getJSONObject(0)
            val message = choice.optJSONObject("message") ?: return null
            // isNull also matches a JSON null, which optString would otherwise turn into the text
            // "null".
            if (!message.isNull("content")) {
                return message.optString("content")
            }
        } catch (e: Exception) {
            // Ignore parse errors
        }
        return null
    }

    /**
     * Accepts either a bare array or an object holding a data array, or failing that a models
     * array. data wins when both exist. For example, {"data":[{"id":"a"},{"id":"a"}]} gives ["a"].
     */
    private fun parseModelIds(bodyStr: String): List<String> {
        val ids = LinkedHashSet<String>()
        val trimmed = bodyStr.trim()
        if (trimmed.isEmpty()) return emptyList()
        
        try {
            if (trimmed.startsWith("[")) {
                extractModelIds(org.json.JSONArray(trimmed), ids)
            } else {
                val root = JSONObject(trimmed)
                val data = root.optJSONArray("data")
                if (root.has("data") && data != null) {
                    extractModelIds(data, ids)
                } else {
                    val models = root.optJSONArray("models")
                    if (root.has("models") && models != null) {
                        extractModelIds(models, ids)
                    }
                }
            }
        } catch (e: Exception) { 
            // Ignore malformed JSON
        }
        return ids.toList()
    }

    /**
     * Entries may be objects carrying an id, or plain strings. Ids are trimmed, and blank ids and
     * other entry types are skipped. For example, ["  m1 ", {"id":" "}, 5] gives ["m1"].
     */
    private fun extractModelIds(arr: org.json.JSONArray, out: LinkedHashSet<String>) {
        for (i in 0 until arr.length()) {
            val item = arr.opt(i)
            if (item is JSONObject) {
                val id = item.optString("id", "").trim()
                if (id.isNotEmpty()) out.add(id)
            } else if (item is String) {
                val id = item.trim()
                if (id.isNotEmpty()) out.add(id)
            }
        }
    }
}
