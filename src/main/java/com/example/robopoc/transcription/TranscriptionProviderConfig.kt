/*
 * Picks the transcription backend at compile time, because a constant decides which provider
 * implementation the factory below builds.
 */
package com.example.robopoc.transcription

import android.content.Context

internal val ACTIVE_TRANSCRIPTION_PROVIDER = TranscriptionProviderType.PROXY

/**
 * Each call constructs a new provider, and only the GOOGLE_CLOUD branch passes the Context along.
 */
internal fun createActiveTranscriptionProvider(context: Context): TranscriptionProvider =
    when (ACTIVE_TRANSCRIPTION_PROVIDER) {
        TranscriptionProviderType.GOOGLE_CLOUD -> GoogleCloudTranscriptionProvider(context)
        TranscriptionProviderType.PROXY -> ProxyTranscriptionProvider()
    }
