/*
 * Holds one row of the session list built by getAllSessions, with a turn count in place of the
 * turns themselves.
 */
package io.github.brasaza.qai.llm.memory

data class SessionMemorySummaryItem(
    val sessionId: String,
    val sessionTitle: String,
    val sessionType: String,
    val summary: String,
    val turnCount: Int,
    val updatedAt: Long,
)
