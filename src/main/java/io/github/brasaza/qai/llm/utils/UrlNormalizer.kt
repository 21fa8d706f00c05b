package io.github.brasaza.qai.llm.utils

/**
 * 统一的 API 地址规范化处理。
 */
object UrlNormalizer {
    /**
     * 规范化 API 地址.
     *
     * @return 去除首尾空白和末尾斜杠后的 URL；为空时返回空字符串。
     */
    fun normalizeBaseUrl(baseUrl: String?): String {
        if (baseUrl.isNullOrBlank()) {
            return ""
        }
        val trimmed = baseUrl.trim()
        return trimmed.replace(Regex("/+$"), "")
    }
}
