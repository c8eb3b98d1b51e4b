package com.example.robopoc.transcription

import com.example.robopoc.appcheck.AppCheckTokenProvider
import com.example.robopoc.auth.AuthTokenProvider
import com.example.robopoc.proxy.ProxyConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Transcribes a WAV file through the proxy in four steps: start a job, upload the audio, begin
 * processing, then poll for the text.
 */
class ProxyTranscriptionProvider : TranscriptionProvider {

    /**
     * The order matters: the upload URL and job id come only from the start call, and begin is
     * sent only after the upload has returned a 2xx.
     */
    override suspend fun transcribe(wavFile: File): TranscriptionResult = withContext(Dispatchers.IO) {
        val (jobId, uploadUrl) = requestStart()
        putFile(uploadUrl, wavFile)
        val durationSeconds = wavDurationSeconds(wavFile)
        requestBegin(jobId, durationSeconds)
        val text = pollUntilDone { fetchStatusHttp(jobId) }
        TranscriptionResult(text)
    }

    /**
     * Fresh App Check and ID tokens are fetched for each call; failing to get either aborts before
     * any request is sent.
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
        // The start call carries no fields, but an empty JSON object is still sent as the body of
        // the POST.
        conn.outputStream.use { it.write("{}".toByteArray()) }

        // The body is read before the status check so that a failing response's text can go into
        // the exception message.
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
        // Fixed-length streaming sends the file without buffering it all in memory; the byte count
        // must match what is copied below.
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

    /**
     * Non-2xx statuses are not thrown here; the code and body are returned for the polling loop to
     * judge.
     */
    internal suspend fun fetchStatusHttp(jobId: String): StatusHttpResponse {
        val appCheckToken = AppCheckTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain App Check token: ${e.message}")
        }
        val authToken = AuthTokenProvider.getToken().getOrElse { e ->
            throw IllegalStateException("Unable to obtain ID token: ${e.message}")
        }
        // The job id is URL-encoded because it is placed in the query string of the status URL.
        val encodedJobId = URLEncoder.encode(jobId, "UTF-8")
        val conn = URL("${ProxyConfig.TRANSCRIBE_STATUS_URL}?job_id=$encodedJobId").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.applyProxyTimeouts()
        conn.setRequestProperty("X-Firebase-AppCheck", appCheckToken)
        conn.setRequestProperty("Authorization", "Bearer $authToken")
        val body = conn.readResponseOrError()
        return StatusHttpResponse(conn.responseCode, body)
    }
}
