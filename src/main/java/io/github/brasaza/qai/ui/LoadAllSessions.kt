/*
 * Fetches summaries of all stored sessions; unlike the sibling helpers, it does not switch
 * dispatchers itself.
 */
package io.github.brasaza.qai.ui

import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import io.github.brasaza.qai.llm.memory.SessionMemorySummaryItem

suspend fun loadAllSessions(activity: AiSettingsActivity): List<SessionMemorySummaryItem> =
    SessionMemoryManager.getAllSessions(activity)
