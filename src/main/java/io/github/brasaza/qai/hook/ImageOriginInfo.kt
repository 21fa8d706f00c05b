package io.github.brasaza.qai.hook

/**
 * 图片的来源信息。
 */
data class ImageOriginInfo(
    val tag: String,
    val imagePath: String,
    val sender: String,
    val timeStr: String,
    val isTargetMsg: Boolean = false
)
