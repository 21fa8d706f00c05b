/*
 * Pairs a result or an error with timing and HTTP status; success needs data and no error.
 */
package io.github.brasaza.qai.llm.model

data class LlmResponse<T>(
    val data: T?,
    val error: String?,
    val durationMs: Long,
    val httpCode: Int
) {
    val isSuccess: Boolean
        get() = error == null && data != null
}
