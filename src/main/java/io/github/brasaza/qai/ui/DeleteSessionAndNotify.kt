/*
 * Deletes one session's memory by its id on the IO dispatcher, then shows a confirmation toast and
 * reopens the session manager dialog.
 */
package io.github.brasaza.qai.ui

import android.widget.Toast
import io.github.brasaza.qai.llm.memory.SessionMemory
import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteSessionAndNotify(activity: AiSettingsActivity, session: SessionMemory) {
    withContext(Dispatchers.IO) { SessionMemoryManager.deleteSession(activity, session.sessionId) }
    Toast.makeText(activity, "已清除该会话的记忆数据", Toast.LENGTH_SHORT).show()
    // Runs only after the IO delete has returned.
    activity.showSessionManagerDialog()
}
