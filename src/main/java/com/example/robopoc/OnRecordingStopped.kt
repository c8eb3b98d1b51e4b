package com.example.robopoc

import androidx.compose.runtime.MutableState
import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.storage.RecordingRepository
import com.example.robopoc.transcription.TranscriptionProvider
import java.io.File

internal suspend fun onRecordingStopped(
    repository: RecordingRepository,
    pendingEntry: RecordingEntry,
    file: File,
    transcriptionProvider: TranscriptionProvider,
    uiState: MutableState<RecordUiState>,
    homeReturnInFlight: MutableState<Boolean>,
    homeEntries: MutableState<List<RecordingEntry>>,
) {
    // Stores the entry before transcribing, so the recording is kept even if transcription fails
    // or hangs.
    repository.upsert(pendingEntry)

    val entry = transcribeRecording(
        file = file,
        pendingEntry = pendingEntry,
        transcriptionProvider = transcriptionProvider,
    )
    // Overwrites the pending entry under the same id with the transcribed result, unless the user
    // deleted it from the home list while it was transcribed.
    if (!repository.updateIfPresent(entry)) return
    // Read after transcription, since the user may have navigated away while it ran.
    val state = uiState.value
    // Show the transcript if this entry is on screen; otherwise refresh the home list
    // unless a return to home is already reloading it.
    when {
        state is RecordUiState.Transcribing && state.entryId == entry.id ->
            uiState.value = RecordUiState.TranscriptView(entry, initialSummaryStateFrom(entry))
        // Rebuilding resets summaryState and retryingTranscript to their initial values.
        state is RecordUiState.TranscriptView && state.entry.id == entry.id ->
            uiState.value = RecordUiState.TranscriptView(entry, initialSummaryStateFrom(entry))
        // With any other screen showing, ui state is left unchanged.
        !homeReturnInFlight.value ->
            homeEntries.value = loadHomeEntries(repository)
    }
}
