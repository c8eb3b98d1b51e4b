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
    repository.upsert(updated)
    // Replaces entry and summary state on the snapshot taken before generating, not on the latest
    // UI state.
    uiState.value = current.copy(
        updated,
        summaryState
    )
}
