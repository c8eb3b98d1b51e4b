/*
 * Renders one row of a lazy list as a note card, passing the row's entry to the click and delete
 * callbacks.
 */
package com.example.robopoc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.robopoc.storage.RecordingEntry

internal class HomeEntryItem(
    private val items: List<RecordingEntry>,
    private val onEntryClick: (RecordingEntry) -> Unit,
    private val onDeleteClick: (RecordingEntry) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // Index must lie within items; out of range throws.
            val entry = items[index]
            NoteCard(
                entry,
                { onEntryClick(entry) },
                { onDeleteClick(entry) }
            )
        }
    }
}
