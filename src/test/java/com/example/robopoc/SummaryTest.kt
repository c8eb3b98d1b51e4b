/*
 * Tests summaries two ways. The UI tests seed one transcribed 65-second recording, open it from
 * home and generate a summary through the proxy. The other tests call summarizeSelectedRecording,
 * generateSummary and parseSummaryResponse directly with SummaryProvider objects defined in the
 * test, covering a recording deleted mid-summary, a plain failure, and parsing with and without
 * markers.
 */
package com.example.robopoc

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.robopoc.stubs.ProxyStandIn
import com.example.robopoc.stubs.ShadowCredentialManager
import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.storage.RecordingRepository
import com.example.robopoc.summary.SummaryProvider
import com.example.robopoc.summary.SummaryResult
import com.example.robopoc.summary.parseSummaryResponse
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SummaryTest : AppTest() {
    /**
     * The transcript ends with this sentence, and the tests expect it back as the single action
     * point.
     */
    private val action = "Alice will send the report by Friday"
    /**
     * A length of 65 seconds shows as 1:05 on the card; the status is done and the entry has a
     * transcript.
     */
    private val entry = RecordingEntry(
        "meeting", "meeting.wav", 1_000L, 65.0, "done", "We went through the budget. $action.",
    )
    /**
     * Each access builds a fresh repository keyed by the signed-in user's uid.
     */
    private val repository get() = RecordingRepository(RuntimeEnvironment.getApplication(), ShadowCredentialManager.ACCOUNT_SUB)

    private fun openTheRecording() {
        runBlocking { repository.upsert(entry) }
        launchApp()
        compose.signIn()
        compose.waitForText("1:05")
        compose.onNodeWithText("1:05").performClick()
    }

    private fun assertSummaryShown() {
        compose.waitForText("Meeting minutes")
        // Action points are shown with a "• " prefix.
        compose.onNodeWithText("• $action").assertExists()
    }

    @Test
    fun generateSummaryShowsMinutesAndActionPointsThatStayWithTheRecording() {
        openTheRecording()
        compose.onNodeWithText("Generate Summary").performClick()
        assertSummaryShown()
        // The action point must be stored in the repository, not only shown on screen.
        assertEquals(listOf(action), runBlocking { repository.loadAll() }.single().actionPoints)

        compose.onNodeWithText("Back to Home").performClick()
        // Going home shows the card as Summarized, and reopening it shows the stored summary
        // again.
        compose.waitForText("Summarized")
        compose.onNodeWithText("1:05").performClick()
        assertSummaryShown()
    }

    @Test
    fun aBusyServiceIsShownAndTheSecondButtonTriesAgain() {
        openTheRecording()
        // This is set after launchApp, which resets it to 0, so only the first request gets a busy
        // reply.
        ProxyStandIn.busySummaries = 1
        compose.onNodeWithText("Generate Summary").performClick()
        compose.waitForText("The summary service is busy. Try again in a moment.")
        compose.onNodeWithText("Generate Summary").performClick()
        assertSummaryShown()
    }

    @Test
    fun aRecordingDeletedWhileItsSummaryIsMadeStaysDeletedAndHomeStaysShown() {
        runBlocking { repository.upsert(entry) }
        // Starting from the Generating state skips the UI and drives the summary logic directly.
        val generating = RecordUiState.TranscriptView(entry, SummaryUiState.Generating)
        val uiState = mutableStateOf<RecordUiState>(generating)
        val deletingMeanwhile = object : SummaryProvider {
            override suspend fun summarize(transcript: String): SummaryResult {
                // The provider deletes the recording while the summary is being made, and that
                // deletion sets uiState.
                deleteRecordingAndReload(repository, entry.id, mutableStateOf(emptyList()), mutableStateOf(true), uiState)
                return SummaryResult("We met.", listOf(action))
            }
        }
        runBlocking { summarizeSelectedRecording(generating, deletingMeanwhile, repository, uiState) }
        // Once the result arrives, the state must stay Idle and the deleted entry must not be
        // written back.
        assertEquals(RecordUiState.Idle, uiState.value)
        assertTrue(runBlocking { repository.loadAll() }.isEmpty())
    }

    @Test
    fun otherFailuresLeaveTheEntryUnchanged() {
        val failing = object : SummaryProvider {
            override suspend fun summarize(transcript: String): SummaryResult = throw IOException("offline")
        }
        // An IOException is not a busy error, so the result is Failed(busy = false) paired with
        // the same entry.
        assertEquals(SummaryUiState.Failed(busy = false) to entry, runBlocking { generateSummary(entry, failing) })
    }

    @Test
    fun summaryResponsesParseWithAndWithoutTheirMarkers() {
        // The bold SUMMARY and ACTION POINTS markers divide the text, and each "- " bullet becomes
        // one action point without its dash.
        assertEquals(
            SummaryResult("We met.", listOf("Alice sends the report", "Bob books the room")),
            parseSummaryResponse("**SUMMARY:**\nWe met.\n\n**ACTION POINTS:**\n- Alice sends the report\n- Bob books the room\n"),
        )
        // Without markers, the whole reply becomes the summary and there are no action points.
        assertEquals(SummaryResult("Just a reply.", emptyList()), parseSummaryResponse("Just a reply.\n"))
    }
}
