/*
 * Loads the full memory of the session picked from the summary list on the IO dispatcher, then
 * opens its detail dialog.
 */
package io.github.brasaza.qai.ui

import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import io.github.brasaza.qai.llm.memory.SessionMemorySummaryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showChosenSession(activity: AiSettingsActivity, chosen: SessionMemorySummaryItem) {
    val memory = withContext(Dispatchers.IO) { SessionMemoryManager.getSession(activity, chosen.sessionId) }
    // A null result shows no dialog and no message.
    if (memory != null) {
        activity.showSessionDetailDialog(memory)
    }
}
