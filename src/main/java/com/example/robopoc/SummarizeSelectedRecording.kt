package com.example.robopoc

import androidx.compose.runtime.MutableState
import com.example.robopoc.storage.RecordingRepository
import com.example.robopoc.summary.SummaryProvider

internal suspend fun summarizeSelectedRecording(
    current: RecordUiState.TranscriptView,
    summaryProvider: SummaryProvider,
    repository: RecordingRepository,
    uiState: MutableState<RecordUiState>
) {
    val (summaryState, updated) = generateSummary(current.entry, summaryProvider)
    // The recording may have been deleted while its summary was being generated.
    if (!repository.updateIfPresent(updated)) return
    // Only shown if the user is still viewing this recording. Replaces entry and summary state on
    // the snapshot taken before generating, not on the latest UI state.
    if ((uiState.value as? RecordUiState.TranscriptView)?.entry?.id != updated.id) return
    uiState.value = current.copy(
        updated,
        summaryState
    )
}
