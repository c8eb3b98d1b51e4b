package com.example.robopoc.storage

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Manages the per-user JSON index of recordings stored in filesDir.
 * Also marks still-pending transcriptions as failed.
 */
class RecordingRepository(
    private val context: Context,
    uid: String,
) {
    private val indexFile  = File(context.filesDir, "index_$uid.json")
    /**
     * Serialises read-modify-write cycles within this instance only.
     */
    private val mutex      = Mutex()

    init {
        // Take over the shared legacy index if this user has none yet.
        adoptLegacyIndex(indexFile)
    }

    suspend fun loadAll(): List<RecordingEntry> = withContext(Dispatchers.IO) {
        mutex.withLock { readAllLocked() }
    }

    suspend fun upsert(entry: RecordingEntry) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Dropping any entry with the same id before appending keeps ids unique, and an
            // updated entry moves to the end.
            val current = readAllLocked().filter { it.id != entry.id }
            writeAllLocked(current + entry)
        }
    }

    /**
     * Like [upsert], but only for an entry that is still stored: one deleted meanwhile is not
     * written back. Returns whether the entry was written.
     */
    suspend fun updateIfPresent(entry: RecordingEntry): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val all = readAllLocked()
            if (all.none { it.id == entry.id }) return@withLock false
            writeAllLocked(all.filter { it.id != entry.id } + entry)
            true
        }
    }

    suspend fun failAllPending() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val all = readAllLocked()
            // Skip the rewrite when nothing is pending.
            if (all.none { it.transcriptionStatus == "pending" }) return@withLock
            writeAllLocked(all.map { e ->
                if (e.transcriptionStatus == "pending")
                    e.copy(transcriptionStatus = "failed")
                else e
            })
        }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val all = readAllLocked()
            val entry = all.find { it.id == id }
            // The index is rewritten before the audio is deleted. An unknown id rewrites the same
            // list and deletes no file.
            writeAllLocked(all.filter { it.id != id })
            entry?.let { File(context.filesDir, it.audioFilePath).delete() }
        }
    }

    // ── private helpers ───────────────────────────────────────────────────────

    // If a legacy global "index.json" exists and no per-user index exists yet,
    // rename it to this user's index so the existing recordings survive.
    private fun adoptLegacyIndex(target: File) {
        val legacy = File(context.filesDir, "index.json")
        // Only the first user built while the legacy file exists gets it, because the rename
        // removes it.
        if (legacy.exists() && !target.exists()) {
            legacy.renameTo(target)
        }
    }

    private fun readAllLocked(): List<RecordingEntry> {
        // A missing or blank index reads as empty. Callers must hold the mutex.
        if (!indexFile.exists()) return emptyList()
        val raw = indexFile.readText()
        if (raw.isBlank()) return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { RecordingEntry.fromJson(arr.getJSONObject(it)) }
    }

    private fun writeAllLocked(entries: List<RecordingEntry>) {
        val arr = JSONArray()
        entries.forEach { arr.put(it.toJson()) }
        indexFile.writeText(arr.toString())
    }
}
