package com.example.robopoc.summary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Calls Anthropic's Messages API directly with a key from the robopoc.summary.apiKey setting. */
class AnthropicSummaryProvider(
    private val apiKey: String = System.getProperty("robopoc.summary.apiKey").orEmpty()
) : SummaryProvider {
    /**
     * This runs on IO because postSummaryRequest blocks the thread on the HTTP call.
     */
    override suspend fun summarize(transcript: String): SummaryResult = withContext(Dispatchers.IO) {
        val message = JSONObject().put("role", "user").put("content", buildSummaryPrompt(transcript))
        val body = JSONObject()
            .put("model", MODEL)
            .put("max_tokens", MAX_TOKENS)
            .put("messages", JSONArray().put(message))
        // The anthropic-version header is sent with every Messages API request, alongside the key.
        val headers = mapOf("x-api-key" to apiKey, "anthropic-version" to API_VERSION)
        val reply = postSummaryRequest(API_URL, body, headers)
        // Only the first content block's text is used. An empty content array throws
        // JSONException.
        parseSummaryResponse(reply.getJSONArray("content").getJSONObject(0).getString("text"))
    }

    companion object {
        private const val API_URL = "https://api.anthropic.com/v1/messages"
        private const val API_VERSION = "2023-06-01"
        private const val MODEL = "claude-3-5-haiku-latest"
        // The Messages API requires a cap; a few sentences plus a short list fit well within it.
        private const val MAX_TOKENS = 1024
    }
}
