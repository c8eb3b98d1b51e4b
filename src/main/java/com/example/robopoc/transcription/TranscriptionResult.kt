/*
 * Wraps the transcript text that a provider returns.
 */
package com.example.robopoc.transcription

internal data class TranscriptionResult(
    val transcriptText: String
)
