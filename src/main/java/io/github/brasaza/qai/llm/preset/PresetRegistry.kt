/*
 * Maps the integer provider constants to a base URL and a suggested default model through two
 * private lookup tables. Both getters return an empty string for CUSTOM and for any integer that
 * is not a key in the tables.
 */
package io.github.brasaza.qai.llm.preset

/**
 * 预设提供商注册表。提供预设提供商的基础 URL 和默认模型配置。
 */
object PresetRegistry {
    /**
     * These constants 0–4 are the keys of both maps, so a new provider needs an entry in each.
     */
    const val GEMINI   = 0
    const val OPENAI   = 1
    const val OPENROUTER = 2
    const val DEEPSEEK = 3
    const val CUSTOM   = 4

    /** 每个预设提供商的基础 URL */
    private val presetBaseUrls: Map<Int, String> = mapOf(
        GEMINI     to "https://generativelanguage.googleapis.com/v1beta/openai",
        OPENAI     to "https://api.openai.com/v1",
        OPENROUTER to "https://openrouter.ai/api/v1",
        DEEPSEEK   to "https://api.deepseek.com/v1",
        CUSTOM     to ""
    )

    /** 每个预设提供商的默认模型建议 */
    private val defaultModels: Map<Int, String> = mapOf(
        GEMINI     to "gemini-3.5-flash",
        OPENAI     to "gpt-5-mini",
        OPENROUTER to "openai/gpt-5-mini",
        DEEPSEEK   to "deepseek-chat",
        CUSTOM     to ""
    )

    fun getPresetBaseUrl(preset: Int): String {
        return presetBaseUrls[preset] ?: ""
    }

    fun getDefaultModel(preset: Int): String {
        return defaultModels[preset] ?: ""
    }
}
