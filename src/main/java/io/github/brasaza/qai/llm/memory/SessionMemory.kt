/*
 * Snapshot of one session's metadata, summary and stored turns.
 */
package io.github.brasaza.qai.llm.memory

data class SessionMemory(
    val sessionId: String,
    val sessionTitle: String,
    val sessionType: String,
    val summary: String,
    val turns: List<MemoryTurn>,
    val updatedAt: Long
)
