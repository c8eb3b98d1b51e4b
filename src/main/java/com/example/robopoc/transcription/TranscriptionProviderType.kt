/*
 * Lists the transcription backends that the provider factory switches over.
 */
package com.example.robopoc.transcription

internal enum class TranscriptionProviderType {
    GOOGLE_CLOUD,
    PROXY
}
