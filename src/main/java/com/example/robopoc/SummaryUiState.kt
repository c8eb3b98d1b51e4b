/*
 * States of a transcript's summary: not generated, generating, generated minutes with action
 * points, or failed with a busy flag.
 */
package com.example.robopoc

sealed interface SummaryUiState {
    data object NotGenerated : SummaryUiState
    data object Generating : SummaryUiState
    data class Success(
        val meetingMinutes: String,
        val actionPoints: List<String>,
    ) : SummaryUiState

    data class Failed(
        val busy: Boolean = false,
    ) : SummaryUiState
}
