/*
 * Clears every stored session memory on the IO dispatcher, then, back on the calling coroutine's
 * context, shows a short confirmation toast.
 */
package io.github.brasaza.qai.ui

import android.widget.Toast
import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearAllSessionsAndNotify(activity: AiSettingsActivity) {
    withContext(Dispatchers.IO) { SessionMemoryManager.clearAllSessions(activity) }
    Toast.makeText(activity, "已成功清空全部会话记忆", Toast.LENGTH_SHORT).show()
}
