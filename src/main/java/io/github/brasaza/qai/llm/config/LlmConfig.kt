/*
 * Keeps every LLM setting in one private SharedPreferences file, so getters fall back to defaults
 * or clamp ranges and setters trim, clamp or normalize values before writing them with apply().
 * Per-provider values (API key, model, cached model list) are stored under a prefix followed by
 * the preset number, so each preset keeps its own copy. Custom roles live as a single JSON array
 * string that is read, changed and written back whole. Some getters combine others: the effective
 * system prompt depends on the selected role and the multi-choice flag, and vision readiness
 * depends on the vision URL, the vision key and a model that falls back to the main preset's
 * model.
 */
package io.github.brasaza.qai.llm.config

import android.content.Context

import io.github.brasaza.qai.llm.model.Role
import io.github.brasaza.qai.llm.preset.PresetRegistry
import io.github.brasaza.qai.llm.utils.UrlNormalizer

/**
 * LLM 模块独立配置管理
 */
object LlmConfig {

    // ===== 推理强度 =====
    const val REASONING_OFF = 0
    /**
     * Effort levels are stored as plain ints; getReasoningEffortString maps 1 to 3 to names, and
     * any other stored value reads as "off".
     */
    const val REASONING_LOW = 1
    const val REASONING_MEDIUM = 2
    const val REASONING_HIGH = 3

    /**
     * Every key below shares this one file, so renaming it makes all getters return their defaults
     * again.
     */
    private const val PREF_NAME = "qai_settings"
    private const val KEY_PRESET = "qai_provider_preset"
    /**
     * Read only when the selected preset is CUSTOM; other presets take their URL from
     * PresetRegistry.
     */
    private const val KEY_CUSTOM_BASE_URL = "qai_custom_base_url"
    // 以下 key 通过 preset 动态拼接后缀:
    // "qai_api_key_${preset}", "qai_model_${preset}", "qai_cached_models_${preset}"
    private const val KEY_CUSTOM_ROLES = "qai_custom_roles_json"
    private const val KEY_SELECTED_ROLE_ID = "qai_selected_role_id"
    /**
     * Read with a default of 0.7 and stored without any range check.
     */
    private const val KEY_TEMPERATURE = "qai_temperature"
    private const val KEY_REASONING_EFFORT = "qai_reasoning_effort"
    private const val KEY_QUOTE_ON_SEND = "qai_quote_on_send"
    private const val KEY_CONTEXT_COUNT = "qai_context_count"
    private const val KEY_EXCLUDE_IMAGE = "qai_exclude_image"
    private const val KEY_EXCLUDE_EMOJI = "qai_exclude_emoji"
    private const val KEY_EXCLUDE_CARD = "qai_exclude_card"
    private const val KEY_EXCLUDE_VOICE = "qai_exclude_voice"
    private const val KEY_MULTI_CHOICE_ENABLED = "qai_multi_choice_enabled"
    private const val KEY_SESSION_MEMORY_ENABLED = "qai_session_memory_enabled"

    // 请求侧上下文压缩
    private const val KEY_CONTEXT_COMPRESS_ENABLED = "qai_context_compress_enabled"
    private const val KEY_CONTEXT_COMPRESS_THRESHOLD = "qai_context_compress_threshold"
    private const val KEY_CONTEXT_COMPRESS_KEEP_TURNS = "qai_context_compress_keep_turns"

    // 视觉模型配置
    private const val KEY_VISION_CAPTION_ENABLED = "qai_vision_caption_enabled"
    private const val KEY_VISION_BASE_URL = "qai_vision_base_url"
    private const val KEY_VISION_API_KEY = "qai_vision_api_key"
    private const val KEY_VISION_MODEL = "qai_vision_model"

    /**
     * The preferences are looked up on every call instead of being cached, so each method only
     * needs a Context.
     */
    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // ===== Provider =====
    fun getSelectedPreset(context: Context): Int {
        // Any stored id outside the inclusive GEMINI..CUSTOM range, including one that was never
        // written, reads back as DEEPSEEK.
        val p = getPrefs(context).getInt(KEY_PRESET, PresetRegistry.DEEPSEEK)
        return if (p in PresetRegistry.GEMINI..PresetRegistry.CUSTOM) p else PresetRegistry.DEEPSEEK
    }

    fun setSelectedPreset(context: Context, preset: Int) {
        // The same range check runs on write, so an out-of-range id is stored as DEEPSEEK rather
        // than as given.
        val validPreset = if (preset in PresetRegistry.GEMINI..PresetRegistry.CUSTOM) preset else PresetRegistry.DEEPSEEK
        getPrefs(context).edit().putInt(KEY_PRESET, validPreset).apply()
    }

    /**
     * Non-custom presets use the registry URL, and if that is blank the DEEPSEEK URL is returned.
     * For CUSTOM the stored URL is returned even when blank, so callers need isValidBaseUrl to
     * reject it.
     */
    fun getEffectiveBaseUrl(context: Context, preset: Int): String {
        val validPreset = if (preset in PresetRegistry.GEMINI..PresetRegistry.CUSTOM) preset else PresetRegistry.DEEPSEEK
        // 预设 4 使用用户自定义地址
        if (validPreset == PresetRegistry.CUSTOM) {
            val raw = getPrefs(context).getString(KEY_CUSTOM_BASE_URL, "") ?: ""
            // The value is normalized again on read, not only in setCustomBaseUrl.
            return UrlNormalizer.normalizeBaseUrl(raw)
        }
        val presetUrl = PresetRegistry.getPresetBaseUrl(validPreset)
        if (presetUrl.isNotBlank()) return presetUrl
        return PresetRegistry.getPresetBaseUrl(PresetRegistry.DEEPSEEK)
    }

    fun isValidBaseUrl(url: String): Boolean {
        val trimmed = url.trim()
        return trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true)
    }

    fun setCustomBaseUrl(context: Context, url: String) {
        val normalized = UrlNormalizer.normalizeBaseUrl(url)
        getPrefs(context).edit().putString(KEY_CUSTOM_BASE_URL, normalized).apply()
    }

    fun getCustomBaseUrl(context: Context): String {
        return getPrefs(context).getString(KEY_CUSTOM_BASE_URL, "") ?: ""
    }

    // ===== API Key =====
    fun getApiKey(context: Context, preset: Int): String {
        // Preset 2 reads "qai_api_key_2"; the value is trimmed on read as well as on write.
        val key = "qai_api_key_$preset"
        return getPrefs(context).getString(key, "")?.trim() ?: ""
    }

    /**
     * 获取第一个 API Key。
     * 如果用户输入了逗号分隔的多个 Key，取第一个非空段（去除首尾空白）。
     */
    fun getFirstApiKey(context: Context, preset: Int): String {
        val raw = getApiKey(context, preset)
        if (raw.isBlank()) return ""
        // Example: stored ", k1 , k2" splits into "", " k1 ", " k2 "; the first non-blank part
        // gives "k1". Input made only of commas gives "".
        return raw.split(",").firstOrNull { it.trim().isNotBlank() }?.trim() ?: ""
    }

    fun setApiKey(context: Context, preset: Int, key: String) {
        val prefKey = "qai_api_key_$preset"
        getPrefs(context).edit().putString(prefKey, key.trim()).apply()
    }

    // ===== Model =====
    fun getModel(context: Context, preset: Int): String {
        val key = "qai_model_$preset"
        val value = getPrefs(context).getString(key, "")?.trim() ?: ""
        // A blank stored model falls back to the preset default, so setModel with an empty string
        // resets to that default.
        if (value.isNotBlank()) return value
        return PresetRegistry.getDefaultModel(preset)
    }

    fun setModel(context: Context, preset: Int, model: String) {
        val key = "qai_model_$preset"
        getPrefs(context).edit().putString(key, model.trim()).apply()
    }

    // ===== 缓存的模型列表 =====
    fun getCachedModels(context: Context, preset: Int): List<String> {
        val key = "qai_cached_models_$preset"
        val json = getPrefs(context).getString(key, "") ?: ""
        // Unset or blank means no cache; JSON that fails to parse also gives an empty list instead
        // of throwing.
        if (json.isBlank()) return emptyList()
        return try {
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun setCachedModels(context: Context, preset: Int, models: List<String>) {
        val key = "qai_cached_models_$preset"
        // The list becomes a compact JSON array string such as ["a","b"], which getCachedModels
        // parses back.
        val arr = org.json.JSONArray(models)
        getPrefs(context).edit().putString(key, arr.toString()).apply()
    }

    // ===== 角色人设 =====
    val BUILTIN_ROLES = listOf(
        Role("assistant", "默认助手",
            "你是一个QQ聊天智能辅助助手，请始终以我的立场代入，根据聊天背景与对方发言，直接输出纯台词聊天回复。",
            isBuiltIn = true),
    )

    /**
     * Built-in roles always come first, then custom roles in stored order. Because parsing adds
     * roles one at a time, a bad entry keeps the roles read before it and drops the rest.
     */
    fun getAllRoles(context: Context): List<Role> {
        val result = mutableListOf<Role>()
        result.addAll(BUILTIN_ROLES)
        val json = getPrefs(context).getString(KEY_CUSTOM_ROLES, "") ?: ""
        if (json.isNotBlank()) {
            try {
                val arr = org.json.JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    result.add(Role.fromJson(obj))
                }
            } catch (_: Exception) { }
        }
        return result
    }

    /**
     * Unlike getAllRoles, any parse failure here discards the whole list, and saveCustomRole and
     * deleteCustomRole then write that empty result back.
     */
    fun getCustomRoles(context: Context): List<Role> {
        val json = getPrefs(context).getString(KEY_CUSTOM_ROLES, "") ?: ""
        if (json.isBlank()) return emptyList()
        return try {
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).map { Role.fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Overwrites the whole stored array; callers pass the full list, not a delta.
     */
    private fun saveCustomRoles(context: Context, roles: List<Role>) {
        val arr = org.json.JSONArray()
        roles.forEach { arr.put(it.toJson()) }
        getPrefs(context).edit().putString(KEY_CUSTOM_ROLES, arr.toString()).apply()
    }

    fun getSelectedRole(context: Context): Role {
        val id = getPrefs(context).getString(KEY_SELECTED_ROLE_ID, "assistant") ?: "assistant"
        // A selected id that no longer exists falls back to the first built-in role. If a custom
        // role reuses a built-in id, find returns the built-in one because it is listed first.
        return getAllRoles(context).find { it.id == id } ?: BUILTIN_ROLES.first()
    }

    fun setSelectedRoleId(context: Context, roleId: String) {
        getPrefs(context).edit().putString(KEY_SELECTED_ROLE_ID, roleId).apply()
    }

    fun saveCustomRole(context: Context, role: Role) {
        val list = getCustomRoles(context).toMutableList()
        val idx = list.indexOfFirst { it.id == role.id }
        // Upsert by id: an existing role is replaced at its position, and a new one is appended at
        // the end.
        if (idx >= 0) list[idx] = role else list.add(role)
        saveCustomRoles(context, list)
    }

    fun deleteCustomRole(context: Context, roleId: String) {
        val list = getCustomRoles(context).toMutableList()
        list.removeAll { it.id == roleId }
        saveCustomRoles(context, list)
        // The list is saved first; then, if the deleted role was the selected one, the selection
        // is reset so getSelectedRole does not rely on its fallback.
        if (getPrefs(context).getString(KEY_SELECTED_ROLE_ID, "assistant") == roleId) {
            setSelectedRoleId(context, "assistant")
        }
    }

    /** 获取当前生效的 system prompt（含多候选格式补充） */
    fun getEffectiveSystemPrompt(context: Context): String {
        val basePrompt = getSelectedRole(context).prompt
        // In multi-choice mode, format rules are appended that tell the model to start each reply
        // with a <<<OPTION>>> line, the marker parseCandidates splits on; trimIndent strips the
        // shared indentation of the literal.
        return if (isMultiChoiceEnabled(context)) {
            """
            $basePrompt

            【回复模式：多项候选】
            你现在正在聊天中亲自回复消息。请严格按照当前角色人设，直接输出多条真实聊天回复供用户选择。
            绝对禁止以助手身份进行局外分析，严禁输出任何“针对该情境”、“可以参考以下回复”、“回复角度”等前言、导语或总结说明。
            严禁输出任何分类标签、粗体标题或数字序号。
            每条回复必须且仅以 <<<OPTION>>> 单独一行开头。

            正例（必须严格遵循此结构）：
            <<<OPTION>>>
            直接回复内容一
            <<<OPTION>>>
            直接回复内容二
            <<<OPTION>>>
            直接回复内容三

            反例（绝对严禁输出此类内容）：
            可以参考以下几种回复角度：
            1. **角度一**
            “回复内容”
            """.trimIndent()
        } else {
            basePrompt
        }
    }

    // ===== 模型参数 =====
    fun getTemperature(context: Context): Float {
        return getPrefs(context).getFloat(KEY_TEMPERATURE, 0.7f)
    }

    fun setTemperature(context: Context, temp: Float) {
        getPrefs(context).edit().putFloat(KEY_TEMPERATURE, temp).apply()
    }

    fun getReasoningEffort(context: Context): Int {
        // No range check is applied here or in setReasoningEffort; unknown values are only handled
        // when mapped to a string.
        return getPrefs(context).getInt(KEY_REASONING_EFFORT, REASONING_OFF)
    }

    fun setReasoningEffort(context: Context, effort: Int) {
        getPrefs(context).edit().putInt(KEY_REASONING_EFFORT, effort).apply()
    }

    /** 获取 reasoning_effort 的字符串值 */
    fun getReasoningEffortString(context: Context): String {
        return when (getReasoningEffort(context)) {
            REASONING_LOW -> "low"
            REASONING_MEDIUM -> "medium"
            REASONING_HIGH -> "high"
            else -> "off"
        }
    }

    fun isQuoteOnSend(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_QUOTE_ON_SEND, false)
    }

    fun setQuoteOnSend(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_QUOTE_ON_SEND, enabled).apply()
    }

    /** 上下文条数：0=只要当前消息，最大1000条 */
    const val DEFAULT_CONTEXT_COUNT = 5
    const val MAX_CONTEXT_COUNT = 1000

    fun getContextCount(context: Context): Int {
        // Clamped on read as well as on write, so a stored 5000 reads as 1000 and -3 reads as 0.
        return getPrefs(context).getInt(KEY_CONTEXT_COUNT, DEFAULT_CONTEXT_COUNT).coerceIn(0, MAX_CONTEXT_COUNT)
    }

    fun setContextCount(context: Context, count: Int) {
        getPrefs(context).edit().putInt(KEY_CONTEXT_COUNT, count.coerceIn(0, MAX_CONTEXT_COUNT)).apply()
    }

    // ===== 上下文消息类型过滤 =====
    fun isExcludeImage(context: Context): Boolean = getPrefs(context).getBoolean(KEY_EXCLUDE_IMAGE, false)
    fun setExcludeImage(context: Context, exclude: Boolean) { getPrefs(context).edit().putBoolean(KEY_EXCLUDE_IMAGE, exclude).apply() }

    fun isExcludeEmoji(context: Context): Boolean = getPrefs(context).getBoolean(KEY_EXCLUDE_EMOJI, false)
    fun setExcludeEmoji(context: Context, exclude: Boolean) { getPrefs(context).edit().putBoolean(KEY_EXCLUDE_EMOJI, exclude).apply() }

    fun isExcludeCard(context: Context): Boolean = getPrefs(context).getBoolean(KEY_EXCLUDE_CARD, false)
    fun setExcludeCard(context: Context, exclude: Boolean) { getPrefs(context).edit().putBoolean(KEY_EXCLUDE_CARD, exclude).apply() }

    fun isExcludeVoice(context: Context): Boolean = getPrefs(context).getBoolean(KEY_EXCLUDE_VOICE, false)
    fun setExcludeVoice(context: Context, exclude: Boolean) { getPrefs(context).edit().putBoolean(KEY_EXCLUDE_VOICE, exclude).apply() }

    // ===== 多项候选 =====
    fun isMultiChoiceEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_MULTI_CHOICE_ENABLED, false)
    }

    fun setMultiChoiceEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_MULTI_CHOICE_ENABLED, enabled).apply()
    }

    /** 解析多候选回复文本 */
    fun parseCandidates(raw: String): List<String> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()
        // 按 <<<OPTION>>> 或 <<<OPTION 任意数字 >>> 分割（大小写不敏感）
        val parts = text.split(Regex("<<<OPTION(?:\\s*\\d+)?>>>", RegexOption.IGNORE_CASE))
        // Example: "<<<OPTION>>>\nhi\n<<<OPTION>>>\nyo" splits into "", "\nhi\n" and "\nyo",
        // leaving ["hi", "yo"]. Any text before the first marker is kept as a candidate too.
        val cleaned = parts.map { it.trim() }.filter { it.isNotEmpty() }
        // With no marker the whole trimmed text is the single candidate; when only markers are
        // present, that text is returned unsplit.
        return cleaned.ifEmpty { listOf(text) }
    }

    // ===== 会话记忆 =====
    fun isSessionMemoryEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_SESSION_MEMORY_ENABLED, false)
    }

    fun setSessionMemoryEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_SESSION_MEMORY_ENABLED, enabled).apply()
    }

    // ===== 请求侧上下文压缩 =====

    /** 默认压缩触发阈值 */
    const val DEFAULT_COMPRESS_THRESHOLD = 4000

    /** 默认压缩时保留的轮数 */
    const val DEFAULT_COMPRESS_KEEP_TURNS = 5

    const val MIN_COMPRESS_THRESHOLD = 500
    const val MAX_COMPRESS_THRESHOLD = 30000

    const val MIN_COMPRESS_KEEP_TURNS = 1
    const val MAX_COMPRESS_KEEP_TURNS = 20

    fun isContextCompressEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_CONTEXT_COMPRESS_ENABLED, false)
    }

    fun setContextCompressEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_CONTEXT_COMPRESS_ENABLED, enabled).apply()
    }

    fun getContextCompressThreshold(context: Context): Int {
        // The default is 4000, and a stored value outside 500..30000 is pulled to the nearest
        // bound on read.
        return getPrefs(context).getInt(KEY_CONTEXT_COMPRESS_THRESHOLD, DEFAULT_COMPRESS_THRESHOLD)
            .coerceIn(MIN_COMPRESS_THRESHOLD, MAX_COMPRESS_THRESHOLD)
    }

    fun setContextCompressThreshold(context: Context, threshold: Int) {
        val v = threshold.coerceIn(MIN_COMPRESS_THRESHOLD, MAX_COMPRESS_THRESHOLD)
        getPrefs(context).edit().putInt(KEY_CONTEXT_COMPRESS_THRESHOLD, v).apply()
    }

    fun getContextCompressKeepTurns(context: Context): Int {
        // Kept within 1..20, so a stored 0 reads as 1 and 50 reads as 20.
        return getPrefs(context).getInt(KEY_CONTEXT_COMPRESS_KEEP_TURNS, DEFAULT_COMPRESS_KEEP_TURNS)
            .coerceIn(MIN_COMPRESS_KEEP_TURNS, MAX_COMPRESS_KEEP_TURNS)
    }

    fun setContextCompressKeepTurns(context: Context, turns: Int) {
        val v = turns.coerceIn(MIN_COMPRESS_KEEP_TURNS, MAX_COMPRESS_KEEP_TURNS)
        getPrefs(context).edit().putInt(KEY_CONTEXT_COMPRESS_KEEP_TURNS, v).apply()
    }

    // ===== 视觉模型配置 =====

    fun isVisionCaptionEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_VISION_CAPTION_ENABLED, false)
    }

    fun setVisionCaptionEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_VISION_CAPTION_ENABLED, enabled).apply()
    }

    fun getVisionBaseUrl(context: Context): String {
        // Returned as stored, with no default URL; normalization happens only in setVisionBaseUrl.
        return getPrefs(context).getString(KEY_VISION_BASE_URL, "") ?: ""
    }

    fun setVisionBaseUrl(context: Context, url: String) {
        val normalized = UrlNormalizer.normalizeBaseUrl(url)
        getPrefs(context).edit().putString(KEY_VISION_BASE_URL, normalized).apply()
    }

    fun getVisionApiKey(context: Context): String {
        return getPrefs(context).getString(KEY_VISION_API_KEY, "")?.trim() ?: ""
    }

    fun setVisionApiKey(context: Context, apiKey: String) {
        getPrefs(context).edit().putString(KEY_VISION_API_KEY, apiKey.trim()).apply()
    }

    /** 用户配置的视觉模型覆盖；空表示跟随主模型。 */
    fun getVisionModel(context: Context): String {
        return getPrefs(context).getString(KEY_VISION_MODEL, "")?.trim() ?: ""
    }

    /** 实际参与视觉判定的模型：配置覆盖 > 主模型。 */
    fun getEffectiveVisionModel(context: Context): String {
        val override = getVisionModel(context)
        if (override.isNotBlank()) return override
        // A blank override follows the model of whichever preset is selected at call time, so
        // changing the preset also changes the vision model.
        return getModel(context, getSelectedPreset(context))
    }

    fun setVisionModel(context: Context, model: String) {
        getPrefs(context).edit().putString(KEY_VISION_MODEL, model.trim()).apply()
    }

    /**
     * All four conditions must hold: the feature is on, the vision URL has an http or https
     * scheme, the vision key is not blank, and the effective model is not blank. The main
     * provider's URL and key are never used here.
     */
    fun isVisionCaptionReady(context: Context): Boolean {
        if (!isVisionCaptionEnabled(context)) return false
        val baseUrl = getVisionBaseUrl(context)
        val apiKey = getVisionApiKey(context)
        val model = getEffectiveVisionModel(context)
        return isValidBaseUrl(baseUrl) && apiKey.isNotBlank() && model.isNotBlank()
    }
}
