package com.example.robopoc

import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.storage.RecordingRepository

/** The user's recordings for the home list, newest first. */
internal suspend fun loadHomeEntries(repository: RecordingRepository): List<RecordingEntry> =
    repository.loadAll().sortedByDescending { it.createdAtMillis }
