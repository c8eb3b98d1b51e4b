/*
 * Reloads the home list from the repository, then clears the return-in-flight flag and sets the
 * screen back to idle.
 */
package com.example.robopoc

import androidx.compose.runtime.MutableState
import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.storage.RecordingRepository

internal suspend fun goBackToHome(
    repository: RecordingRepository,
    homeEntries: MutableState<List<RecordingEntry>>,
    homeReturnInFlight: MutableState<Boolean>,
    uiState: MutableState<RecordUiState>,
) {
    homeEntries.value = loadHomeEntries(repository)
    // The flag is cleared only after the reload, so onRecordingStopped skips its own refresh while
    // this one runs.
    homeReturnInFlight.value = false
    uiState.value = RecordUiState.Idle
}
