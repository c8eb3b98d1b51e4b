/*
 * Summarizes a transcript through OpenAI's chat completions endpoint: one user message carries the
 * shared prompt, postSummaryRequest sends it, and parseSummaryResponse splits the reply text.
 */
package com.example.robopoc.summary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Calls OpenAI's chat completions API directly with a key from the robopoc.summary.apiKey setting. */
class OpenAiSummaryProvider(
    private val apiKey: String = System.getProperty("robopoc.summary.apiKey").orEmpty()
) : SummaryProvider {
    /**
     * The request blocks, so it runs on the IO dispatcher.
     */
    override suspend fun summarize(transcript: String): SummaryResult = withContext(Dispatchers.IO) {
        val message = JSONObject().put("role", "user").put("content", buildSummaryPrompt(transcript))
        // The body sets only the model and the message list.
        val body = JSONObject().put("model", MODEL).put("messages", JSONArray().put(message))
        val reply = postSummaryRequest(API_URL, body, mapOf("Authorization" to "Bearer $apiKey"))
        // Only the first choice is read; if a field is missing or the list is empty, org.json
        // throws JSONException and the caller gets it.
        val text = reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        parseSummaryResponse(text)
    }

    companion object {
        private const val API_URL = "https://api.openai.com/v1/chat/completions"
        private const val MODEL = "gpt-4o-mini"
    }
}
