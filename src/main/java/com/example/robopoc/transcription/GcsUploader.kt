package com.example.robopoc.transcription

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads a local WAV [File] to Google Cloud Storage via the JSON API.
 */
class GcsUploader(
    private val bucket: String = CloudConfig.BUCKET_NAME
) {

    /**
     * Uploads [file] to `gs://[bucket]/[object name]`.
     * @return the full GCS URI of the uploaded object.
     * @throws IllegalStateException if the upload fails.
     */
    suspend fun upload(file: File, accessToken: String): String = withContext(Dispatchers.IO) {
        // The object name goes in a query parameter, so it must be URL-encoded.
        val encodedName = URLEncoder.encode(file.name, "UTF-8")
        val url = URL(
            "https://storage.googleapis.com/upload/storage/v1/b/$bucket/o" +
                    "?uploadType=media&name=$encodedName"
        )
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Content-Type", "audio/wav")
            // Streams the body with a known length instead of buffering the whole WAV in memory.
            setFixedLengthStreamingMode(file.length())
        }

        connection.outputStream.use { out ->
            file.inputStream().use { it.copyTo(out) }
        }

        // Reading the body first means the error text is available for the exception message.
        val responseText = connection.readResponseOrError()
        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            throw IllegalStateException("GCS upload failed ($responseCode): $responseText")
        }

        // Skipped when the upload fails, because the exception is thrown before this line.
        connection.disconnect()
        "gs://$bucket/${file.name}"
    }

    /**
     * Deletes a GCS object using the given access token.
     * Silently ignores failures.
     */
    suspend fun delete(objectName: String, accessToken: String) {
        // Any network or HTTP failure is swallowed, so callers never learn whether the object is
        // gone.
        withContext(Dispatchers.IO) {
            try {
                val encodedName = URLEncoder.encode(objectName, "UTF-8")
                val url = URL(
                    "https://storage.googleapis.com/storage/v1/b/$bucket/o/$encodedName"
                )
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "DELETE"
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
                // Reading the response code is what actually sends the DELETE request.
                connection.responseCode // execute
                connection.disconnect()
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }
}
