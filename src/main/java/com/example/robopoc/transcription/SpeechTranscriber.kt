/*
 * Turns audio stored at a cloud storage URI into text using Speech-to-Text's asynchronous API.
 * transcribe starts a recognition job, then polls the returned operation every two seconds until
 * it reports done. It then joins the first alternative of each result. Any non-2xx reply, or a
 * finished operation that carries an error, throws IllegalStateException. No state is kept between
 * calls, and each request opens its own connection.
 */
package com.example.robopoc.transcription

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a long recording (already in GCS as a LINEAR16 WAV) to Google Cloud
 * Speech-to-Text v1 longrunningrecognize and returns the joined transcript.
 *
 * Long recordings use the asynchronous endpoint: longrunningrecognize returns
 * an operation name which we then poll until done.
 */
class SpeechTranscriber {

    /**
     * Both blocking HTTP steps run on Dispatchers.IO, one after the other, because polling needs
     * the operation name that the start call returns.
     */
    suspend fun transcribe(gcsUri: String, accessToken: String): String =
        withContext(Dispatchers.IO) {
            val operationName = startLongRunningRecognize(gcsUri, accessToken)
            pollUntilDone(operationName, accessToken)
        }

    private fun startLongRunningRecognize(gcsUri: String, accessToken: String): String {
        val conn = URL(SPEECH_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $accessToken")
        conn.setRequestProperty("Content-Type", "application/json")

        // The body has a config object and an audio.uri; sampleRateHertz is sent as 16000, so the
        // WAV must be sampled at that rate.
        val body = JSONObject().apply {
            put("config", JSONObject().apply {
                put("encoding", "LINEAR16")
                put("sampleRateHertz", SAMPLE_RATE)
                // Session-level switching: one primary language plus alternatives.
                put("languageCode", PRIMARY_LANGUAGE)
                // Built from the list, this becomes ["hi-IN","mr-IN","gu-IN"].
                put("alternativeLanguageCodes", JSONArray(ALTERNATIVE_LANGUAGES))
                put("model", "latest_long")
                put("enableAutomaticPunctuation", true)
            })
            put("audio", JSONObject().apply { put("uri", gcsUri) })
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        // The body is read before the status check so that it can be included in the exception
        // message.
        val response = conn.readResponseOrError()
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException("longrunningrecognize failed (${conn.responseCode}): $response")
        }
        // getString throws JSONException if the reply has no "name" field.
        return JSONObject(response).getString("name")
    }

    private suspend fun pollUntilDone(operationName: String, accessToken: String): String {
        // An id such as "123" becomes "operations/123"; a name that already has the prefix is used
        // as is.
        val name = if (operationName.startsWith("operations/")) operationName
        else "operations/$operationName"
        // There is no attempt limit or timeout; the loop ends only on done, a non-2xx status, an
        // exception or coroutine cancellation during delay.
        while (true) {
            val conn = (URL("https://speech.googleapis.com/v1/$name")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            val response = conn.readResponseOrError()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("operation poll failed (${conn.responseCode}): $response")
            }
            val json = JSONObject(response)
            // A reply without "done" counts as not finished, so polling continues.
            if (json.optBoolean("done", false)) {
                if (json.has("error")) {
                    throw IllegalStateException("Speech-to-Text operation failed: ${json.optJSONObject("error")}")
                }
                return parseTranscript(json.optJSONObject("response"))
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    /** Joins `results[].alternatives[0].transcript` into one string. */
    private fun parseTranscript(response: JSONObject?): String {
        // A null response or one with no results gives "" instead of an error.
        if (response == null) return ""
        val results = response.optJSONArray("results") ?: return ""
        val sb = StringBuilder()
        for (i in 0 until results.length()) {
            val alternatives = results.getJSONObject(i).optJSONArray("alternatives") ?: continue
            if (alternatives.length() == 0) continue
            val transcript = alternatives.getJSONObject(0).optString("transcript", "")
            // A space is added only once text exists, so "hello" and "world" give "hello world";
            // skipped results add no separator.
            if (sb.isNotEmpty()) sb.append(" ")
            sb.append(transcript)
        }
        return sb.toString()
    }

    companion object {
        private const val SPEECH_URL = "https://speech.googleapis.com/v1/speech:longrunningrecognize"
        private const val SAMPLE_RATE = 16_000
        private const val PRIMARY_LANGUAGE = "en-IN"
        private val ALTERNATIVE_LANGUAGES = listOf("hi-IN", "mr-IN", "gu-IN")
        private const val POLL_INTERVAL_MS = 2_000L
    }
}
