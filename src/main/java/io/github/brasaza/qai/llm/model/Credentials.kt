/*
 * Carries a base URL and key; any non-null error marks them unusable.
 */
package io.github.brasaza.qai.llm.model

data class Credentials(
    val baseUrl: String,
    val apiKey: String,
    val error: String? = null
) {
    val isInvalid: Boolean
        get() = error != null
}
