package com.example.robopoc.summary

import com.example.robopoc.appcheck.AppCheckTokenProvider
import com.example.robopoc.auth.AuthTokenProvider
import com.example.robopoc.proxy.ProxyConfig
import com.example.robopoc.transcription.applyProxyTimeouts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Summarizes through the app's proxy, which holds the model key, so no vendor key ships in the
 * app; the caller is identified by its App Check and Firebase ID tokens.
 */
class ProxySummaryProvider : SummaryProvider {
    override suspend fun summarize(transcript: String): SummaryResult = withContext(Dispatchers.IO) {
        // Both tokens are fetched before anything is sent. If either fails, it becomes an
        // IllegalStateException carrying the cause's message, and no request is made.
        val appCheckToken = AppCheckTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain App Check token: ${e.message}")
        }
        val authToken = AuthTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain ID token: ${e.message}")
        }
        // applyProxyTimeouts runs as configure, so it takes effect before the body is written.
        val reply = postSummaryRequest(
            ProxyConfig.SUMMARY_URL,
            JSONObject().put("prompt", buildSummaryPrompt(transcript)),
            mapOf("X-Firebase-AppCheck" to appCheckToken, "Authorization" to "Bearer $authToken"),
        ) { applyProxyTimeouts() }
        // The proxy's text field goes through the same parser as the direct vendor replies.
        parseSummaryResponse(reply.getString("text"))
    }
}
