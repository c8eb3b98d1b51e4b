package com.example.robopoc.transcription

import java.net.HttpURLConnection

/**
 * Reads the response body whatever the status, so callers can put an error body into their
 * exception message. A non-2xx response has its body on errorStream, which may be null.
 */
internal fun HttpURLConnection.readResponseOrError(): String {
    // Reading responseCode sends the request if it has not been sent yet, and blocks until the
    // status arrives.
    val stream = if (responseCode in 200..299) inputStream else errorStream
    // When neither stream has a body, the result is "", never null.
    return stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
}
