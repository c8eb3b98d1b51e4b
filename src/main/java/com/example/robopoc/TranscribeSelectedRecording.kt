/*
 * Transcribes the viewed recording's audio, saves the result if the recording still exists, and
 * shows it if that recording is still on screen.
 */
package com.example.robopoc

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.robopoc.storage.RecordingRepository
import com.example.robopoc.transcription.TranscriptionProvider
import java.io.File

internal suspend fun transcribeSelectedRecording(
    context: Context,
    current: RecordUiState.TranscriptView,
    transcriptionProvider: TranscriptionProvider,
    repository: RecordingRepository,
    uiState: MutableState<RecordUiState>
) {
    // Audio paths are stored relative to the app's files directory.
    val updated = transcribeRecording(
        File(context.filesDir, current.entry.audioFilePath),
        current.entry,
        transcriptionProvider
    )
    // The recording may have been deleted while it was being transcribed.
    if (!repository.updateIfPresent(updated)) return
    if ((uiState.value as? RecordUiState.TranscriptView)?.entry?.id == updated.id) {
        // Replaces the whole view, resetting summary state from the updated entry.
        uiState.value = RecordUiState.TranscriptView(updated, initialSummaryStateFrom(updated))
    }
}
