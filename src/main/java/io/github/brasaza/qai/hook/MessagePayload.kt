/*
 * Bundles a message's text and image paths with optional session details, whose type defaults to
 * the friend scene constant.
 */
package io.github.brasaza.qai.hook

import io.github.brasaza.qai.llm.memory.SessionMemoryManager

data class MessagePayload(
    val text: String,
    val imagePaths: List<String>,
    val sessionId: String = "",
    val sessionTitle: String = "",
    val sessionType: String = SessionMemoryManager.SCENE_FRIEND,
    val imageInfos: List<ImageOriginInfo> = emptyList()
)
