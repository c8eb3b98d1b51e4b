package com.example.robopoc.transcription

import android.content.Context
import com.google.auth.oauth2.GoogleCredentials
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Transcribes straight against Google Cloud with the service-account key shipped as an asset:
 * upload the WAV to GCS, run Speech-to-Text on it, then delete the uploaded copy.
 */
internal class GoogleCloudTranscriptionProvider(private val context: Context) : TranscriptionProvider {

    override suspend fun transcribe(wavFile: File): TranscriptionResult = withContext(Dispatchers.IO) {
        // A new token is fetched on each call, and the key asset is reread each time.
        val token = accessToken()
        val uploader = GcsUploader()
        // The upload happens outside the try, so a failed upload leaves nothing to delete.
        val gcsUri = uploader.upload(wavFile, token)
        // The GCS copy is only needed while Speech-to-Text reads it, so it goes even if that fails.
        try {
            TranscriptionResult(SpeechTranscriber().transcribe(gcsUri, token))
        } finally {
            // If delete throws, its exception replaces both the transcript and any transcription
            // error.
            uploader.delete(wavFile.name, token)
        }
    }

    /** Blocking: the key is read and the token fetched over the network, so call it on IO. */
    private fun accessToken(): String {
        val credentials = context.assets.open(SERVICE_ACCOUNT_ASSET)
            .use { GoogleCredentials.fromStream(it) }
            .createScoped(listOf(CLOUD_PLATFORM_SCOPE))
        credentials.refreshIfExpired()
        // Declared nullable, but refreshIfExpired has just fetched it.
        return credentials.accessToken!!.tokenValue
    }

    companion object {
        private const val SERVICE_ACCOUNT_ASSET = "service-account.json"
        private const val CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform"
    }
}
