/*
 * Deletes one recording, refreshes the home list from the repository and resets the UI to idle.
 */
package com.example.robopoc

import androidx.compose.runtime.MutableState
import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.storage.RecordingRepository

internal suspend fun deleteRecordingAndReload(
    repository: RecordingRepository,
    deleteTargetId: String,
    homeEntries: MutableState<List<RecordingEntry>>,
    homeReturnInFlight: MutableState<Boolean>,
    uiState: MutableState<RecordUiState>
) {
    repository.delete(deleteTargetId)
    // Reloading after the delete keeps the removed entry out of the list.
    homeEntries.value = loadHomeEntries(repository)
    homeReturnInFlight.value = false
    uiState.value = RecordUiState.Idle
}
