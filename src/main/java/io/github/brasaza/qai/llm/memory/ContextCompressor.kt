/*
 * Shrinks a session's stored history in the background. When compression is enabled, the session
 * holds more turns than the keep count and its prompts and replies together reach the character
 * threshold, the older turns go to the configured chat model for summarizing. A non-blank reply
 * replaces the stored summary, and only the newest turns stay, plus any saved in the meantime.
 * Callers return at once, because the work runs on a shared IO scope.
 */
package io.github.brasaza.qai.llm.memory

import android.content.Context
import android.util.Log

import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.net.StreamChatClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ContextCompressor {

    private const val TAG = "QAI_Compressor"

    /**
     * With SupervisorJob, one failed compression does not cancel this scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Only the enabled check runs on the caller's thread. Each call launches its own job, so
     * repeated calls for one session can each start a compression.
     */
    fun triggerCompressionIfNeeded(context: Context, sessionId: String) {
        if (!LlmConfig.isContextCompressEnabled(context)) return

        scope.launch {
            val session = SessionMemoryManager.getSession(context, sessionId) ?: return@launch
            val turns = session.turns
            val keepTurns = LlmConfig.getContextCompressKeepTurns(context)

            // This keeps splitIndex at one or more, so there is always at least one early turn to
            // summarize.
            if (turns.size <= keepTurns) return@launch

            val threshold = LlmConfig.getContextCompressThreshold(context)
            // Counts characters of prompts and replies only. The existing summary does not count
            // toward the threshold.
            val totalLen = turns.sumOf { it.userPrompt.length + it.assistantReply.length }
            if (totalLen < threshold) return@launch

            Log.i(TAG, "Triggering context compression for $sessionId: totalChars=$totalLen, threshold=$threshold, turns=${turns.size}")

            // For example, with 10 turns and a keep count of 3, splitIndex is 7: turns 0 to 6 are
            // summarized and turns 7 to 9 are kept.
            val splitIndex = turns.size - keepTurns
            val earlyTurns = turns.subList(0, splitIndex)
            val recentTurns = turns.subList(splitIndex, turns.size)

            val promptBuilder = StringBuilder("你是一个专业长对话记忆提炼助手。请根据以下早期对话记录，提炼出客观、精炼的长期事实摘要。\n")
            promptBuilder.append("【提炼要求】\n")
            promptBuilder.append("1. 重点提取用户的身份信息、核心诉求、个人偏好、重要决定与待办事项；\n")
            promptBuilder.append("2. 剔除一切无意义的客套寒暄与冗余废话，直接罗列核心事实要点；\n")
            promptBuilder.append("3. 使用客观陈述句，全文字数控制在 300 字以内。\n\n")

            // The old summary is fed back in for merging, since updateSummary replaces it with the
            // new text.
            if (session.summary.isNotBlank()) {
                promptBuilder.append("【已有旧记忆提要】\n")
                promptBuilder.append(session.summary)
                promptBuilder.append("\n\n请将已有提要与下方新产生的早期对话合并更新为一份统一的精炼摘要。\n\n")
            }

            promptBuilder.append("【待提炼对话内容】\n")
            for (turn in earlyTurns) {
                promptBuilder.append("User: ${turn.userPrompt}\n")
                promptBuilder.append("Assistant: ${turn.assistantReply}\n")
            }

            val preset = LlmConfig.getSelectedPreset(context)
            val baseUrl = LlmConfig.getEffectiveBaseUrl(context, preset)
            val apiKey = LlmConfig.getFirstApiKey(context, preset)
            val model = LlmConfig.getModel(context, preset)

            // With incomplete settings nothing changes, and only a warning is logged.
            if (baseUrl.isBlank() || apiKey.isBlank() || model.isBlank()) {
                Log.w(TAG, "Cannot run compression: LLM configuration incomplete")
                return@launch
            }

            // History is empty, so the model sees only this one built prompt.
            val client = StreamChatClient()
            client.startStream(
                baseUrl = baseUrl,
                apiKey = apiKey,
                model = model,
                systemPrompt = "你是一个高效精确的对话摘要提炼助手。",
                userPrompt = promptBuilder.toString(),
                history = emptyList(),
                temperature = 0.3f,
                maxTokens = 0,
                callback = object : StreamChatClient.Callback {
                    // Streamed pieces are ignored, and only the final full text is used.
                    override fun onChunk(chunk: String) {}
                    override fun onReasoning(chunk: String) {}
                    override fun onComplete(fullText: String) {
                        val cleanText = fullText.trim()
                        // A blank reply leaves the stored summary and turns untouched.
                        if (cleanText.isNotBlank()) {
                            // recentTurns is the slice taken when compression started; turns saved
                            // since then are kept after it. The lock keeps saveTurn from writing
                            // between this read and the update.
                            synchronized(SessionMemoryManager) {
                                // If the session no longer exists, orEmpty adds no extra turns.
                                val savedSince = SessionMemoryManager.getSession(context, sessionId)?.turns.orEmpty() - turns.toSet()
                                SessionMemoryManager.updateSummary(context, sessionId, cleanText, recentTurns + savedSince)
                            }
                            Log.i(TAG, "Context compression finished for $sessionId, new summary len=${cleanText.length}")
                        }
                    }
                    // On failure the session keeps its full turns and old summary, and nothing is
                    // retried.
                    override fun onError(error: String) {
                        Log.e(TAG, "Context compression failed for $sessionId: $error")
                    }
                }
            )
        }
    }
}
