/*
 * Records which content kinds a message carries, as six boolean flags that nothing here checks
 * against each other.
 */
package io.github.brasaza.qai.hook

data class MessageClassifier(
    val hasText: Boolean,
    val hasPic: Boolean,
    val hasEmoji: Boolean,
    val hasCard: Boolean,
    val hasVoice: Boolean,
    val isOnlyEmoji: Boolean
)
