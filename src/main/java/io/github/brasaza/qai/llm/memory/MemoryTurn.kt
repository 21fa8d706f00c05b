/*
 * Holds one prompt and reply pair with a timestamp in seconds, and converts it to and from JSON
 * under the keys user, assistant and time.
 */
package io.github.brasaza.qai.llm.memory

import org.json.JSONObject

data class MemoryTurn(
    val userPrompt: String,
    val assistantReply: String,
    val timestamp: Long = System.currentTimeMillis() / 1000L
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("user", userPrompt)
            put("assistant", assistantReply)
            put("time", timestamp)
        }
    }

    companion object {
        /**
         * Missing keys become empty strings and a timestamp of 0 instead of throwing.
         */
        fun fromJson(json: JSONObject): MemoryTurn {
            return MemoryTurn(
                userPrompt = json.optString("user", ""),
                assistantReply = json.optString("assistant", ""),
                timestamp = json.optLong("time", 0L)
            )
        }
    }
}
