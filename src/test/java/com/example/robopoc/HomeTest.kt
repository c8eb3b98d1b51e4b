/*
 * Tests the home list through the UI. Each test first stores entries with RecordingRepository
 * under a chosen uid, then launches the app and signs in as ShadowCredentialManager.ACCOUNT_SUB.
 * The tests cover list order and filtering by user, what startup does to a pending entry held in a
 * shared legacy index, and deleting after a confirmation dialog.
 */
package com.example.robopoc

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.robopoc.stubs.ShadowCredentialManager
import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.storage.RecordingRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class HomeTest : AppTest() {
    /**
     * This is the uid the signed-in user gets, so only entries stored under it should appear.
     */
    private val me = ShadowCredentialManager.ACCOUNT_SUB

    /** A transcribed recording whose length, [seconds], shows as 1:0x on its card. */
    private fun store(uid: String, id: String, createdAt: Long, seconds: Double, status: String = "done") =
        RecordingEntry(id, "$id.wav", createdAt, seconds, status, "words of $id").also {
            // Placeholder audio exists so the delete test can check that the file goes along with
            // its entry.
            File(filesDir(), it.audioFilePath).writeText("audio")
            // upsert suspends, so it runs blocking here; each uid gets its own repository.
            runBlocking { RecordingRepository(RuntimeEnvironment.getApplication(), uid).upsert(it) }
        }

    /**
     * Vertical position in the root; a smaller y means the card sits higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun showsTheUsersOwnRecordingsNewestFirst() {
        // The entries are stored out of creation order, so any ordering on screen comes from
        // sorting and not from insertion order.
        store(me, "middle", 2_000L, 62.0)
        store(me, "newest", 3_000L, 63.0)
        store(me, "oldest", 1_000L, 61.0)
        store("someone-else", "theirs", 4_000L, 69.0)
        launchApp()
        compose.signIn()
        compose.waitForText("1:01")
        // Newest first means the card created at 3000 ms (1:03) sits above 1:02, which sits above
        // 1:01.
        assertTrue(top("1:03") < top("1:02") && top("1:02") < top("1:01"))
        // The other user's 69-second entry, shown as 1:09, must not appear.
        assertTrue(compose.onAllNodesWithText("1:09").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun atStartAPendingTranscriptionIsFailedAndTheSharedLegacyIndexIsAdopted() {
        store("legacy", "cut-off", 1_000L, 61.0, status = "pending")
        // Storing under uid "legacy" writes index_legacy.json, which is renamed to the shared
        // index.json; the signed-in user should then load it as their own.
        assertTrue(File(filesDir(), "index_legacy.json").renameTo(File(filesDir(), "index.json")))
        launchApp()
        compose.signIn()
        compose.waitForText("Failed")
        assertEquals("failed", runBlocking { RecordingRepository(RuntimeEnvironment.getApplication(), me).loadAll() }.single().transcriptionStatus)
    }

    @Test
    fun deleteAfterConfirmingRemovesTheEntryAndItsAudioAndCancelKeepsBoth() {
        val kept = store(me, "kept", 1_000L, 61.0)
        val gone = store(me, "gone", 2_000L, 62.0)
        launchApp()
        compose.signIn()
        compose.waitForText("1:02")

        // Newest first puts "gone" at index 0 and "kept" at index 1, so this opens kept's dialog
        // only to cancel it.
        compose.onAllNodesWithContentDescription("Delete recording")[1].performClick()
        compose.onNodeWithText("Delete this recording?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onAllNodesWithContentDescription("Delete recording")[0].performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("1:02").fetchSemanticsNodes().isEmpty() }

        val left = runBlocking { RecordingRepository(RuntimeEnvironment.getApplication(), me).loadAll() }
        assertEquals(listOf(kept.id), left.map { it.id })
        // Deleting removes gone's audio file but leaves kept's file alone.
        assertFalse(File(filesDir(), gone.audioFilePath).exists())
        assertTrue(File(filesDir(), kept.audioFilePath).exists())
        compose.onNodeWithText("1:01").assertExists()
    }
}
