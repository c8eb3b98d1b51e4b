/*
 * Runs the flow from a saved recording to its transcript and checks both the screen and the entry
 * stored for the shadow account. The UI tests sign in, record and save spoken samples, then wait
 * for status texts. ProxyStandIn.failTranscriptions makes the proxy's jobs fail and must be
 * switched off again before a retry. Two tests skip the UI: one calls onRecordingStopped directly
 * with a provider that deletes the entry mid-job, and the other feeds canned status replies to
 * pollUntilDone.
 */
package com.example.robopoc

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.robopoc.stubs.ProxyStandIn
import com.example.robopoc.stubs.ShadowCredentialManager
import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.storage.RecordingRepository
import com.example.robopoc.transcription.StatusHttpResponse
import com.example.robopoc.transcription.TranscriptionProvider
import com.example.robopoc.transcription.TranscriptionResult
import com.example.robopoc.transcription.pollUntilDone
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class TranscriptionTest : AppTest() {
    /**
     * This is a getter, so each use builds a new repository over ACCOUNT_SUB, the sub claim in the
     * ID token the shadow credential service hands out at sign-in.
     */
    private val repository get() = RecordingRepository(RuntimeEnvironment.getApplication(), ShadowCredentialManager.ACCOUNT_SUB)

    /**
     * single() throws unless exactly one entry is stored, so each caller expects one saved
     * recording.
     */
    private fun storedEntry() = runBlocking { repository.loadAll().single() }

    private fun assertTranscriptShown() {
        // The long timeout covers background recognition plus polling, which waits 5 s and then 10
        // s between checks, as the last test shows.
        compose.waitForText("Transcript", 60_000)
        val entry = storedEntry()
        assertEquals("done", entry.transcriptionStatus)
        assertTrue(entry.transcript!!.isNotBlank())
        compose.onNodeWithText(entry.transcript!!).assertExists()
    }

    @Test
    fun aSavedRecordingGoesFromTranscribingToItsTranscript() {
        launchApp()
        compose.signIn()
        compose.recordAndSave(speechSamples("hello world, the meeting starts now"))
        compose.waitForText("Transcribing…")
        assertTranscriptShown()
    }

    @Test
    fun aFailedTranscriptionIsStoredAsFailedAndRetryBringsTheTranscript() {
        launchApp()
        // The flag is set before saving, so the job started by this upload ends as failed.
        ProxyStandIn.failTranscriptions = true
        compose.signIn()
        compose.recordAndSave(speechSamples("hello world, the meeting starts now"))
        compose.waitForText("Transcription failed.", 60_000)
        assertEquals("failed", storedEntry().transcriptionStatus)

        ProxyStandIn.failTranscriptions = false
        // With the flag off again, the retry runs a new job that can succeed.
        compose.onNodeWithText("Retry transcription").performClick()
        assertTranscriptShown()
    }

    @Test
    fun backToHomeWhileTranscribingShowsTheListUpdatedWhenTheJobEnds() {
        launchApp()
        compose.signIn()
        compose.recordAndSave(speechSamples("hello world, the meeting starts now"))
        compose.waitForText("Back to Home")
        compose.onNodeWithText("Back to Home").performClick()
        compose.waitForText("Transcribing")
        // The Record button shows that the home screen is up while the job still runs.
        compose.onNodeWithText("Record").assertExists()
        compose.waitForText("Transcribed", 60_000)
        assertEquals("done", storedEntry().transcriptionStatus)
    }

    @Test
    fun aPendingRecordingDeletedWhileItIsTranscribedStaysDeleted() {
        val pending = RecordingEntry("meeting", "meeting.wav", 1_000L, 65.0)
        val uiState = mutableStateOf<RecordUiState>(RecordUiState.Idle)
        val homeEntries = mutableStateOf(emptyList<RecordingEntry>())
        val homeReturnInFlight = mutableStateOf(false)
        val deletingMeanwhile = object : TranscriptionProvider {
            override suspend fun transcribe(wavFile: File): TranscriptionResult {
                // The delete runs while onRecordingStopped is still waiting on transcribe, so the
                // test checks that the later result does not bring the entry back.
                deleteRecordingAndReload(repository, pending.id, homeEntries, homeReturnInFlight, uiState)
                return TranscriptionResult("hello world")
            }
        }
        runBlocking {
            onRecordingStopped(repository, pending, File(filesDir(), pending.audioFilePath), deletingMeanwhile, uiState, homeReturnInFlight, homeEntries)
        }
        // Both the store and the home list must be empty.
        assertTrue(runBlocking { repository.loadAll() }.isEmpty() && homeEntries.value.isEmpty())
    }

    @Test
    fun pollingWaitsLongerWhilePendingAndEndsOnSuccessFailureOrAnError() {
        // Replies are served in order, and a call past the last one throws inside runCatching.
        // Delays are recorded rather than slept.
        fun poll(vararg replies: StatusHttpResponse): Result<Pair<String, List<Long>>> = runCatching {
            val delays = mutableListOf<Long>()
            val queue = ArrayDeque(replies.toList())
            runBlocking { pollUntilDone({ queue.removeFirst() }, { delays += it }) } to delays
        }
        val pending = StatusHttpResponse(200, """{"status":"pending"}""")
        val success = StatusHttpResponse(200, """{"status":"success","transcriptText":"hi"}""")
        // Two pending replies give two waits, 5000 then 10000 ms, so the wait grows, and the
        // success reply yields its transcriptText.
        assertEquals("hi" to listOf(5_000L, 10_000L), poll(pending, pending, success).getOrThrow())
        assertEquals("Transcription job failed", poll(StatusHttpResponse(200, """{"status":"failed"}""")).exceptionOrNull()?.message)
        // A non-200 reply fails with its status code in parentheses.
        assertTrue(poll(StatusHttpResponse(502, "bad gateway")).exceptionOrNull()!!.message!!.contains("(502)"))
        // An unknown status such as "queued" is an error and is not treated as pending.
        assertTrue(poll(StatusHttpResponse(200, """{"status":"queued"}""")).exceptionOrNull()!!.message!!.startsWith("Unexpected"))
    }
}
