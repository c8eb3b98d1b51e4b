/*
 * Summarizes a transcript through Gemini's generateContent endpoint: the shared prompt goes in as
 * one text part, the reply goes through postSummaryRequest, and the first candidate's text goes on
 * to parseSummaryResponse.
 */
package com.example.robopoc.summary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Calls Gemini's generateContent API directly with a key from the robopoc.summary.apiKey setting. */
class GeminiSummaryProvider(
    private val apiKey: String = System.getProperty("robopoc.summary.apiKey").orEmpty()
) : SummaryProvider {
    /**
     * postSummaryRequest blocks on the network, so the whole call runs on the IO dispatcher.
     */
    override suspend fun summarize(transcript: String): SummaryResult = withContext(Dispatchers.IO) {
        val part = JSONObject().put("text", buildSummaryPrompt(transcript))
        // The body nests one contents entry holding one text part, and it has no model field
        // because API_URL already names the model.
        val body = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(part))))
        val reply = postSummaryRequest(API_URL, body, mapOf("x-goog-api-key" to apiKey))
        // Only the first candidate and its first part are read; if a field is missing or an array
        // is empty, org.json throws JSONException and the caller gets it.
        val text = reply.getJSONArray("candidates").getJSONObject(0)
            .getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text")
        parseSummaryResponse(text)
    }

    companion object {
        private const val API_URL =
            "https://generativelanguage.googleapis.com/v1beta/models/gemini-1.5-flash:generateContent"
    }
}
