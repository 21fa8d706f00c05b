package io.github.brasaza.qai.hook

/**
 * By default the session is empty, of type FRIEND, with no image origin details.
 */
data class MessagePayload(
    val text: String,
    val imagePaths: List<String>,
    val sessionId: String = "",
    val sessionTitle: String = "",
    val sessionType: String = "FRIEND",
    val imageInfos: List<ImageOriginInfo> = emptyList()
)
