/*
 * Transcribes a WAV file through a proxy in four steps. It asks the start endpoint for a job id
 * and upload URL, PUTs the audio to that URL, sends the job id and computed audio length to the
 * begin endpoint, then polls the status endpoint until the job reports success or failure. Every
 * proxy call asks both token providers for an App Check token and a bearer ID token, and every
 * connection gets the same connect and read timeouts. A non-2xx reply, a missing token or a failed
 * job ends the run with an exception, never a partial result. The polling and parsing helpers are
 * top-level functions that take plain inputs, so pollUntilDone can be driven with any fetch and
 * delay function.
 */
package com.example.robopoc.transcription

import com.example.robopoc.appcheck.AppCheckTokenProvider
import com.example.robopoc.auth.AuthTokenProvider
import com.example.robopoc.proxy.ProxyConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ProxyTranscriptionProvider : TranscriptionProvider {

    /**
     * Runs on the IO dispatcher because every step blocks on HttpURLConnection. The steps must run
     * in this order: the upload URL and job id come from the start reply, and the begin call
     * follows the upload.
     */
    override suspend fun transcribe(wavFile: File): TranscriptionResult = withContext(Dispatchers.IO) {
        val (jobId, uploadUrl) = requestStart()
        putFile(uploadUrl, wavFile)
        val durationSeconds = wavDurationSeconds(wavFile)
        requestBegin(jobId, durationSeconds)
        val text = pollUntilDone(fetchStatus = { fetchStatusHttp(jobId) })
        TranscriptionResult(text)
    }

    /**
     * A failed token Result becomes an IllegalStateException that carries the cause's message,
     * which shows the caller which token was missing. requestBegin and fetchStatusHttp repeat this
     * pattern.
     */
    private suspend fun requestStart(): Pair<String, String> {
        val appCheckToken = AppCheckTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain App Check token: ${e.message}")
        }
        val authToken = AuthTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain ID token: ${e.message}")
        }
        val conn = URL(ProxyConfig.TRANSCRIBE_START_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.applyProxyTimeouts()
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("X-Firebase-AppCheck", appCheckToken)
        conn.setRequestProperty("Authorization", "Bearer $authToken")
        conn.outputStream.use { it.write("{}".toByteArray()) }

        val body = conn.readResponseOrError()
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException("Transcription proxy /transcribeStart failed (${conn.responseCode}): $body")
        }
        return parseStartResponse(body)
    }

    private fun putFile(uploadUrl: String, wavFile: File) {
        val conn = URL(uploadUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.applyProxyTimeouts()
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "audio/wav")
        // Declaring the exact byte count lets HttpURLConnection stream the file instead of
        // buffering it in memory, so the copy below must write exactly wavFile.length() bytes.
        // This request sends no App Check or Authorization header.
        conn.setFixedLengthStreamingMode(wavFile.length())
        conn.outputStream.use { out -> wavFile.inputStream().use { inp -> inp.copyTo(out) } }

        val body = conn.readResponseOrError()
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException("Proxy S3 upload failed (${conn.responseCode}): $body")
        }
    }

    private suspend fun requestBegin(jobId: String, durationSeconds: Double) {
        val appCheckToken = AppCheckTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain App Check token: ${e.message}")
        }
        val authToken = AuthTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain ID token: ${e.message}")
        }
        val conn = URL(ProxyConfig.TRANSCRIBE_BEGIN_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.applyProxyTimeouts()
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("X-Firebase-AppCheck", appCheckToken)
        conn.setRequestProperty("Authorization", "Bearer $authToken")
        val json = JSONObject()
            .put("job_id", jobId)
            .put("durationSeconds", durationSeconds)
        conn.outputStream.use { it.write(json.toString().toByteArray()) }

        val body = conn.readResponseOrError()
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException("Transcription proxy /transcribeBegin failed (${conn.responseCode}): $body")
        }
    }

    internal suspend fun fetchStatusHttp(jobId: String): StatusHttpResponse {
        val appCheckToken = AppCheckTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain App Check token: ${e.message}")
        }
        val authToken = AuthTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain ID token: ${e.message}")
        }
        // Encoding keeps characters such as & or spaces in the job id from breaking the query
        // string.
        val encodedJobId = URLEncoder.encode(jobId, "UTF-8")
        val conn = URL("${ProxyConfig.TRANSCRIBE_STATUS_URL}?job_id=$encodedJobId").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.applyProxyTimeouts()
        conn.setRequestProperty("X-Firebase-AppCheck", appCheckToken)
        conn.setRequestProperty("Authorization", "Bearer $authToken")
        val body = conn.readResponseOrError()
        // The status code is returned here, not checked. resolveStatusResponse decides what a
        // non-2xx reply means.
        return StatusHttpResponse(conn.responseCode, body)
    }
}

/**
 * applyProxyTimeouts sets this as both the connect and read timeout on all four requests,
 * including the audio upload.
 */
const val PROXY_SOCKET_TIMEOUT_MS = 30_000
const val TRANSCRIPTION_DEADLINE_MS = 30 * 60 * 1000L
const val TRANSCRIBE_POLL_INTERVAL_MS = 5_000L
/**
 * Backoff schedule from pollDelayMs: pending replies 1, 2, 3 and 4 wait 5 s, 10 s, 15 s and 20 s,
 * and every later one waits 20 s.
 */
const val TRANSCRIBE_POLL_STEP_MS = 5_000L
const val TRANSCRIBE_POLL_MAX_INTERVAL_MS = 20_000L

/** Audio length of a 44-byte-header, 16 kHz, 16-bit mono WAV file. */
internal fun wavDurationSeconds(file: File): Double =
    (file.length() - 44L).coerceAtLeast(0L) / 32000.0

internal fun HttpURLConnection.applyProxyTimeouts() {
    connectTimeout = PROXY_SOCKET_TIMEOUT_MS
    readTimeout = PROXY_SOCKET_TIMEOUT_MS
}

/** Delay before the next status poll; grows by one step per pending reply, up to the maximum. */
fun pollDelayMs(pendingCount: Int): Long =
    minOf(
        (pendingCount - 1).coerceAtLeast(0) * TRANSCRIBE_POLL_STEP_MS + TRANSCRIBE_POLL_INTERVAL_MS,
        TRANSCRIBE_POLL_MAX_INTERVAL_MS
    )

/** Reads `{ job_id, upload_url }` from the transcribeStart reply. */
fun parseStartResponse(responseText: String): Pair<String, String> {
    val json = JSONObject(responseText)
    // getString throws JSONException if either key is missing, and the JSONObject constructor
    // above throws if the reply is not a JSON object.
    return json.getString("job_id") to json.getString("upload_url")
}

fun resolveStatusResponse(response: StatusHttpResponse): StatusOutcome {
    if (response.httpStatus !in 200..299) {
        error("Transcription proxy /transcribeStatus failed (${response.httpStatus}): ${response.body}")
    }
    val json = JSONObject(response.body)
    // optString yields an empty string when status is absent, which falls to the else branch and
    // throws. A success reply without transcriptText throws from getString.
    return when (json.optString("status")) {
        "success" -> StatusOutcome.Success(json.getString("transcriptText"))
        "pending" -> StatusOutcome.Pending
        "failed" -> StatusOutcome.Failed
        else -> error("Unexpected /transcribeStatus response: ${response.body}")
    }
}

/** Polls the status endpoint until the job succeeds or fails, backing off while it is pending. */
suspend fun pollUntilDone(
    fetchStatus: suspend () -> StatusHttpResponse,
    delayFn: suspend (Long) -> Unit = { delay(it) }
): String {
    // Counts every pending reply so far. It never needs resetting, because any other outcome
    // leaves the loop.
    var pendingCount = 0
    while (true) {
        // Any exception from fetchStatus or resolveStatusResponse, such as an HTTP error or a
        // token failure, propagates and stops polling with no retry.
        when (val outcome = resolveStatusResponse(fetchStatus())) {
            is StatusOutcome.Pending -> {
                pendingCount++
                delayFn(pollDelayMs(pendingCount))
            }
            is StatusOutcome.Success -> return outcome.transcriptText
            is StatusOutcome.Failed -> error("Transcription job failed")
        }
    }
}
