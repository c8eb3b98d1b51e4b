/*
 * Declares the single suspending call that turns a WAV file into a TranscriptionResult.
 */
package com.example.robopoc.transcription

import java.io.File

internal interface TranscriptionProvider {
    suspend fun transcribe(wavFile: File): TranscriptionResult
}
