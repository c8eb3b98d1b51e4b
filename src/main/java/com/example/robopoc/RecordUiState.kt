/*
 * States of the recording screen: idle, recording, transcribing one entry, and viewing an entry's
 * transcript with its summary state.
 */
package com.example.robopoc

import com.example.robopoc.storage.RecordingEntry

sealed interface RecordUiState {
    data object Idle : RecordUiState
    data object Recording : RecordUiState
    /**
     * onRecordingStopped compares entryId with the finished entry to decide whether to show its
     * transcript.
     */
    data class Transcribing(
        val entryId: String,
        val durationSeconds: Double,
    ) : RecordUiState

    data class TranscriptView(
        val entry: RecordingEntry,
        val summaryState: SummaryUiState,
        val retryingTranscript: Boolean = false,
    ) : RecordUiState
}
