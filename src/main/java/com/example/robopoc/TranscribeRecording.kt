package com.example.robopoc

import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.transcription.TranscriptionProvider
import java.io.File
import kotlinx.coroutines.CancellationException

/**
 * The entry with its transcript and the "done" status, or with "failed" when the provider throws;
 * a failure is never thrown to the caller.
 */
internal suspend fun transcribeRecording(
    file: File,
    pendingEntry: RecordingEntry,
    transcriptionProvider: TranscriptionProvider,
): RecordingEntry =
    try {
        val result = transcriptionProvider.transcribe(file)
        pendingEntry.copy(transcriptionStatus = "done", transcript = result.transcriptText)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine stops here instead of being saved
        // as a failed transcription.
        throw e
    } catch (e: Exception) {
        pendingEntry.copy(transcriptionStatus = "failed")
    }
