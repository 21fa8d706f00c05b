/*
 * Persists per-session chat memory in one SQLite table, with one row per session id holding a
 * title, scene type, running summary and every turn serialized as a JSON array. saveTurn appends a
 * turn by reading the row through getSession, rebuilding the whole array and replacing the row.
 * updateSummary later overwrites the summary and shrinks the history to the turns the caller
 * keeps. getAllSessions lists rows newest first with only a turn count, and deleteSession and
 * clearAllSessions remove rows. Every call goes through one lazily created SQLiteOpenHelper shared
 * by the object.
 */
package io.github.brasaza.qai.llm.memory

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import org.json.JSONArray

/**
 * 会话记忆管理器。
 * 统一管理对话 session 级别的持久化记忆，包括全量对话过程与历史概括。
 */
object SessionMemoryManager {
    private const val TAG = "QAI_SessionMemory"
    private const val DB_NAME = "qai_session_memory.db"
    /**
     * Raising this runs onUpgrade, which drops the table and every stored session with it.
     */
    private const val DB_VERSION = 1
    private const val TABLE_NAME = "session_memory"

    /**
     * When a row's type column is null, the readers report it as SCENE_FRIEND.
     */
    const val SCENE_FRIEND = "FRIEND"
    const val SCENE_GROUP = "GROUP"

    private const val COL_SESSION_ID = "session_id"
    private const val COL_TITLE = "session_title"
    private const val COL_TYPE = "session_type"
    private const val COL_SUMMARY = "summary"
    private const val COL_HISTORY_JSON = "history_json"
    private const val COL_UPDATED_AT = "updated_at"

    /**
     * The application context is used when available, so the long-lived singleton helper does not
     * hold on to an Activity.
     */
    private class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context.applicationContext ?: context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_NAME (\n" +
                    "    $COL_SESSION_ID TEXT PRIMARY KEY,\n" +
                    "    $COL_TITLE TEXT,\n" +
                    "    $COL_TYPE TEXT,\n" +
                    "    $COL_SUMMARY TEXT,\n" +
                    "    $COL_HISTORY_JSON TEXT,\n" +
                    "    $COL_UPDATED_AT INTEGER\n" +
                    ")",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // No migration is done: an upgrade wipes all memory and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            onCreate(db)
        }
    }

    @Volatile
    private var helperInstance: DatabaseHelper? = null

    /**
     * Double-checked locking on the volatile field builds exactly one helper; the context of the
     * first caller is the one the helper keeps.
     */
    private fun getHelper(context: Context): DatabaseHelper {
        return helperInstance ?: synchronized(this) {
            helperInstance ?: DatabaseHelper(context).also { helperInstance = it }
        }
    }

    /**
     * The lock on the object covers the read of the old row and the replace, so two saveTurn or
     * updateSummary calls cannot interleave and drop a turn.
     */
    @Synchronized
    fun saveTurn(
        context: Context,
        sessionId: String,
        title: String,
        sceneType: String,
        userPrompt: String,
        assistantReply: String,
    ) {
        // Blank input is ignored silently, so no half-empty turn is stored.
        if (sessionId.isBlank() || userPrompt.isBlank() || assistantReply.isBlank()) return

        val session = getSession(context, sessionId)
        val turns = session?.turns?.toMutableList() ?: mutableListOf()
        turns.add(MemoryTurn(userPrompt, assistantReply))

        val historyArray = JSONArray()
        for (turn in turns) {
            historyArray.put(turn.toJson())
        }

        val values = ContentValues().apply {
            put(COL_SESSION_ID, sessionId)
            // A blank title keeps the stored title, or falls back to the id for a new session; for
            // example, title "" on new session "s1" stores "s1".
            put(COL_TITLE, title.ifBlank { session?.sessionTitle ?: sessionId })
            put(COL_TYPE, sceneType)
            // CONFLICT_REPLACE rewrites the whole row, so the existing summary has to be copied
            // back or it would be lost.
            put(COL_SUMMARY, session?.summary ?: "")
            put(COL_HISTORY_JSON, historyArray.toString())
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }

        val db = getHelper(context).writableDatabase
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        Log.i(TAG, "Saved turn for session $sessionId, current turns count=${turns.size}")
    }

    fun getSession(context: Context, sessionId: String): SessionMemory? {
        if (sessionId.isBlank()) return null
        val db = getHelper(context).readableDatabase
        val cursor = db.query(
            TABLE_NAME,
            arrayOf(COL_SESSION_ID, COL_TITLE, COL_TYPE, COL_SUMMARY, COL_HISTORY_JSON, COL_UPDATED_AT),
            "$COL_SESSION_ID = ?",
            arrayOf(sessionId),
            null,
            null,
            null,
        )
        return cursor.use {
            // An unknown session id gives null, so saveTurn starts a new history.
            if (!it.moveToFirst()) return null
            val title = it.getString(it.getColumnIndexOrThrow(COL_TITLE)) ?: ""
            val type = it.getString(it.getColumnIndexOrThrow(COL_TYPE)) ?: SCENE_FRIEND
            val summary = it.getString(it.getColumnIndexOrThrow(COL_SUMMARY)) ?: ""
            val historyJson = it.getString(it.getColumnIndexOrThrow(COL_HISTORY_JSON)) ?: "[]"
            val updatedAt = it.getLong(it.getColumnIndexOrThrow(COL_UPDATED_AT))

            val turns = mutableListOf<MemoryTurn>()
            val historyArray = JSONArray(historyJson)
            for (i in 0 until historyArray.length()) {
                // History entries that are not JSON objects are skipped rather than failing the
                // read.
                val obj = historyArray.optJSONObject(i) ?: continue
                turns.add(MemoryTurn.fromJson(obj))
            }

            SessionMemory(sessionId, title, type, summary, turns, updatedAt)
        }
    }

    @Synchronized
    fun updateSummary(context: Context, sessionId: String, summary: String, retainedTurns: List<MemoryTurn>) {
        val historyArray = JSONArray()
        for (turn in retainedTurns) {
            historyArray.put(turn.toJson())
        }

        val values = ContentValues().apply {
            put(COL_SUMMARY, summary)
            put(COL_HISTORY_JSON, historyArray.toString())
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }

        val db = getHelper(context).writableDatabase
        // update touches only an existing row, so a session id that was never saved is left absent
        // and nothing is inserted.
        db.update(TABLE_NAME, values, "$COL_SESSION_ID = ?", arrayOf(sessionId))
        Log.i(TAG, "Updated summary for session $sessionId, retained turns=${retainedTurns.size}")
    }

    fun getAllSessions(context: Context): List<SessionMemorySummaryItem> {
        val list = mutableListOf<SessionMemorySummaryItem>()
        val db = getHelper(context).readableDatabase
        val cursor = db.query(
            TABLE_NAME,
            arrayOf(COL_SESSION_ID, COL_TITLE, COL_TYPE, COL_SUMMARY, COL_HISTORY_JSON, COL_UPDATED_AT),
            null,
            null,
            null,
            null,
            "$COL_UPDATED_AT DESC",
        )
        cursor.use {
            while (it.moveToNext()) {
                val sessionId = it.getString(it.getColumnIndexOrThrow(COL_SESSION_ID))
                // Here a null title falls back to the session id, while getSession falls back to
                // an empty string.
                val title = it.getString(it.getColumnIndexOrThrow(COL_TITLE)) ?: sessionId
                val type = it.getString(it.getColumnIndexOrThrow(COL_TYPE)) ?: SCENE_FRIEND
                val summary = it.getString(it.getColumnIndexOrThrow(COL_SUMMARY)) ?: ""
                val historyJson = it.getString(it.getColumnIndexOrThrow(COL_HISTORY_JSON)) ?: "[]"
                val updatedAt = it.getLong(it.getColumnIndexOrThrow(COL_UPDATED_AT))

                val historyArray = JSONArray(historyJson)
                list.add(
                    SessionMemorySummaryItem(
                        sessionId = sessionId,
                        sessionTitle = title,
                        sessionType = type,
                        summary = summary,
                        turnCount = historyArray.length(),
                        updatedAt = updatedAt
                    )
                )
            }
        }
        return list
    }

    fun deleteSession(context: Context, sessionId: String): Boolean {
        if (sessionId.isBlank()) return false
        val db = getHelper(context).writableDatabase
        val affected = db.delete(TABLE_NAME, "$COL_SESSION_ID = ?", arrayOf(sessionId))
        Log.i(TAG, "Deleted session $sessionId, affected rows=$affected")
        // The result is false when no row matched the id.
        return affected > 0
    }

    fun clearAllSessions(context: Context): Boolean {
        val db = getHelper(context).writableDatabase
        db.delete(TABLE_NAME, null, null)
        Log.i(TAG, "Cleared all sessions memory in database")
        // The result is true whether or not any rows existed.
        return true
    }
}
