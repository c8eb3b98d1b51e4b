package com.example.robopoc

import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.summary.SummaryBusyException
import com.example.robopoc.summary.SummaryProvider
import kotlinx.coroutines.CancellationException

/** A stored summary shows at once; without one the user is offered to generate it. */
internal fun initialSummaryStateFrom(entry: RecordingEntry): SummaryUiState {
    val minutes = entry.meetingMinutes ?: return SummaryUiState.NotGenerated
    return SummaryUiState.Success(minutes, entry.actionPoints)
}

/**
 * Summarizes the entry's transcript. On success the summary is stored in the returned entry; on a
 * failure the entry comes back unchanged with a Failed state, busy when the service said so.
 */
internal suspend fun generateSummary(
    entry: RecordingEntry,
    summaryProvider: SummaryProvider,
): Pair<SummaryUiState, RecordingEntry> =
    try {
        // A missing transcript is sent as an empty string instead of failing here, so the
        // provider's own result or error decides the outcome.
        val result = summaryProvider.summarize(entry.transcript.orEmpty())
        SummaryUiState.Success(result.meetingMinutes, result.actionPoints) to
            entry.copy(meetingMinutes = result.meetingMinutes, actionPoints = result.actionPoints)
    } catch (e: SummaryBusyException) {
        SummaryUiState.Failed(busy = true) to entry
    } catch (e: CancellationException) {
        // Cancellation must be rethrown before the general catch below, which would otherwise turn
        // a cancelled scope into a Failed state.
        throw e
    } catch (e: Exception) {
        SummaryUiState.Failed() to entry
    }
