/*
 * Stand-in for an OpenAI-compatible LLM provider (no network and no language model here): an
 * HTTP server on 127.0.0.1 serving {base}/models and {base}/chat/completions, plain or streamed.
 * Its replies are computed from each request: they quote the last user message, how many
 * messages came before it, how many images it carries, the model and the temperature.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class LlmProvider(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every chat request body received, in order. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    /** Runs on the server's thread for each chat request, before its reply is sent. */
    @Volatile
    var beforeReply: () -> Unit = {}

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        // Any non-empty bearer key passes here, while the OpenAI API answers 401 to a key it does
        // not know.
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        when {
            path != "/v1/models" && path != "/v1/chat/completions" -> send(exchange, 404, error("unknown path $path"))
            key.isEmpty() -> send(exchange, 401, error("missing api key"))
            // Each model entry carries only its id; the OpenAI API also gives object, created and
            // owned_by fields.
            path == "/v1/models" -> send(exchange, 200, JSONObject().put("data", JSONArray(MODELS.map { JSONObject().put("id", it) })))
            else -> chat(exchange, JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
        }
    }

    private fun chat(exchange: HttpExchange, request: JSONObject) {
        requests.add(request)
        beforeReply()
        val messages = request.getJSONArray("messages")
        val last = messages.getJSONObject(messages.length() - 1)
        val (text, images) = when (val content = last.opt("content")) {
            is JSONArray -> {
                val parts = (0 until content.length()).map { content.getJSONObject(it) }
                parts.filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") } to
                    parts.count { it.optString("type") == "image_url" }
            }
            else -> content.toString() to 0
        }
        val before = messages.length() - 1
        val model = request.optString("model")
        val temperature = request.opt("temperature")?.toString() ?: "无"
        val system = (0 until messages.length()).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "system" }?.optString("content").orEmpty()
        val reply = if (system.contains("<<<OPTION>>>")) {
            "<<<OPTION>>>\n收到「$text」\n<<<OPTION>>>\n前面的 $before 条消息我也看了\n<<<OPTION>>>\n模型 $model，温度 $temperature，图片 $images 张"
        } else {
            "收到「$text」（前文 $before 条，图片 $images 张，模型 $model，温度 $temperature）"
        }
        val effort = request.optString("reasoning_effort").ifEmpty { request.optJSONObject("reasoning")?.optString("effort").orEmpty() }
        val reasoning = if (effort.isNotEmpty() && effort != "none") "以 $effort 强度思考了 $before 条前文" else ""

        if (!request.optBoolean("stream")) {
            val message = JSONObject().put("role", "assistant").put("content", reply)
            // The reply has no id, model, finish_reason or usage, all of which the OpenAI API
            // includes in a completion.
            send(exchange, 200, JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message))))
            return
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        fun event(delta: JSONObject) {
            val chunk = JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta)))
            out.write("data: $chunk\n\n".toByteArray())
            out.flush()
        }
        reasoning.chunked(6).forEach { event(JSONObject().put("reasoning_content", it)) }
        reply.chunked(6).forEach { event(JSONObject().put("content", it)) }
        // The stream ends without a chunk carrying finish_reason, which the OpenAI API sends
        // before [DONE].
        out.write("data: [DONE]\n\n".toByteArray())
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun send(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** Two chat models, an embedding model and an image model. */
        val MODELS = listOf("qai-chat", "qai-chat-mini", "text-embedding-3-small", "qai-image-1")
    }
}
