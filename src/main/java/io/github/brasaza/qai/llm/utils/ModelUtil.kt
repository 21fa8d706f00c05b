/*
 * Classifies model names with case-insensitive substring or prefix checks and writes
 * reasoning-effort fields into a request JSON. applyReasoningParameters uses isReasoningModel to
 * decide whether effort 0 writes an explicit "none". It picks the field shape by whether the base
 * URL contains openrouter.ai.
 */
package io.github.brasaza.qai.llm.utils

import io.github.brasaza.qai.llm.config.LlmConfig
import org.json.JSONObject

/**
 * 模型类型检测工具，用于自动识别纯文本生成模型。
 */
object ModelUtil {
    private val nonTextGenerationKeywords = listOf(
        "embed",
        "embedding",
        "rerank",
        "tts",
        "whisper",
        "speech",
        "audio",
        "image",
        "dall-e",
        "flux",
        "sora",
        "video"
    )

    fun isTextGenerationModel(model: String?): Boolean {
        // A null or blank name counts as a text model, so an unset model passes this check.
        if (model.isNullOrBlank()) return true
        // For example, " Text-Embedding-3 " becomes "text-embedding-3", which contains "embed", so
        // the result is false.
        val normalized = model.trim().lowercase()
        return nonTextGenerationKeywords.none { keyword ->
            normalized.contains(keyword)
        }
    }

    /**
     * 判断模型是否支持 temperature 参数。
     * o1、o3 系列模型不支持。
     */
    fun supportsTemperature(model: String?): Boolean {
        if (model.isNullOrBlank()) return true
        val l = model.lowercase()
        return !l.startsWith("o1") && !l.startsWith("o3")
    }

    /**
     * 判断是否为推理模型（o1, o3, deepseek-r1 等）。
     */
    fun isReasoningModel(model: String?): Boolean {
        if (model.isNullOrBlank()) return false
        val l = model.lowercase()
        return l.startsWith("o1") || l.startsWith("o3") ||
               l.contains("r1") || l.contains("reasoner") ||
               l.contains("deepseek-r1")
    }

    /**
     * 为请求 JSON 注入推理深度参数。
     * @param effort 0=关闭, 1=Low, 2=Medium, 3=High
     */
    fun applyReasoningParameters(requestJson: JSONObject, baseUrl: String, model: String?, effort: Int = 0) {
        // At effort 0 or below, non-reasoning models get no field and reasoning models get "none".
        if (effort <= 0) {
            // 0 = 关闭 (默认)，仅对推理模型显式设置
            if (isReasoningModel(model)) {
                if (baseUrl.lowercase().contains("openrouter.ai")) {
                    requestJson.put("reasoning", JSONObject().put("effort", "none"))
                } else {
                    requestJson.put("reasoning_effort", "none")
                }
            }
            return
        }

        // Any value other than REASONING_LOW or REASONING_HIGH, including out-of-range numbers,
        // maps to "medium".
        val effortStr = when (effort) {
            LlmConfig.REASONING_LOW -> "low"
            LlmConfig.REASONING_HIGH -> "high"
            else -> "medium" // effort == 2
        }

        // OpenRouter URLs get a nested {"reasoning":{"effort":…}} object, and all other URLs get a
        // top-level "reasoning_effort" string.
        if (baseUrl.lowercase().contains("openrouter.ai")) {
            requestJson.put("reasoning", JSONObject().put("effort", effortStr))
        } else {
            requestJson.put("reasoning_effort", effortStr)
        }
    }
}
