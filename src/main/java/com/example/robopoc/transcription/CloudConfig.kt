package com.example.robopoc.transcription

/** GCP resource names used by the app. */
object CloudConfig {
    /**
     * Default bucket for GcsUploader uploads and deletes.
     */
    const val BUCKET_NAME = "robo-poc-26092114-audio"
}
