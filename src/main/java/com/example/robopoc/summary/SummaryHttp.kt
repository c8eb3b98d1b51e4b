package com.example.robopoc.summary

import com.example.robopoc.transcription.readResponseOrError
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The POST-and-check step shared by every summary backend. 429 and 503 become
 * [SummaryBusyException] so the screen can tell "try again later" apart from a real failure.
 * [configure] runs before the request is sent, e.g. to set timeouts.
 */
internal fun postSummaryRequest(
    url: String,
    body: JSONObject,
    headers: Map<String, String>,
    configure: HttpURLConnection.() -> Unit = {},
): JSONObject {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    // configure runs before the body is written. After the connection has sent the request, its
    // settings can no longer change.
    conn.configure()
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
    // Writing the body opens the connection and sends the request, so all headers must be set
    // above this line.
    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

    // Read before the status check so a failing response's body can go into the exception message.
    val response = conn.readResponseOrError()
    when (conn.responseCode) {
        // This branch comes first so that 429 and 503 never fall into the generic non-2xx failure
        // below.
        429, 503 -> throw SummaryBusyException()
        !in 200..299 -> throw IllegalStateException("Summary request failed (${conn.responseCode}): $response")
    }
    // A 2xx body that is not valid JSON throws JSONException.
    return JSONObject(response)
}
