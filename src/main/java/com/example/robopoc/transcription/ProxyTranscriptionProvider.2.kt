package com.example.robopoc.transcription

import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Used for both connect and read timeouts on proxy connections, so one slow step can stall a call
 * for at most 30 s.
 */
const val PROXY_SOCKET_TIMEOUT_MS = 30_000
const val TRANSCRIPTION_DEADLINE_MS = 30 * 60 * 1000L
const val TRANSCRIBE_POLL_INTERVAL_MS = 5_000L
/**
 * With a 5 s base and 5 s step, pending replies 1, 2, 3, 4 wait 5, 10, 15, 20 s, and every later
 * reply waits 20 s.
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
    return json.getString("job_id") to json.getString("upload_url")
}

fun resolveStatusResponse(response: StatusHttpResponse): StatusOutcome {
    // Checked before parsing, so an HTML or empty error body is never handed to JSONObject.
    if (response.httpStatus !in 200..299) {
        error("Transcription proxy /transcribeStatus failed (${response.httpStatus}): ${response.body}")
    }
    val json = JSONObject(response.body)
    // optString yields an empty string when "status" is absent, which falls to the else branch and
    // throws.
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
    // Starts at zero so the first pending reply waits the base interval; pollDelayMs also clamps
    // values below one to that base.
    var pendingCount = 0
    // No deadline is enforced here; the loop ends only on success, failure or an exception thrown
    // by fetchStatus or the parser.
    while (true) {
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
