/*
 * Passes a chat-completions connection test to the client and returns its result unchanged.
 */
package io.github.brasaza.qai.ui

import io.github.brasaza.qai.llm.net.OpenAICompatClient

suspend fun testApiConnectionResult(baseUrl: String, apiKey: String, model: String) =
    OpenAICompatClient.testChatCompletions(baseUrl, apiKey, model)
