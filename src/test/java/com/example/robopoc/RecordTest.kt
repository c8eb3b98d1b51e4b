/*
 * Tests recording through the UI. Robolectric's shadow AudioRecord feeds it speech samples. The
 * tests check a refused permission, that a saved WAV's header sizes agree with its length, discard
 * after confirming, an error from an output file that cannot be opened, and the SilenceDetector
 * arithmetic directly.
 */
package com.example.robopoc

import android.content.pm.PackageManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.robopoc.recording.AudioRecorder
import com.example.robopoc.recording.SilenceDetector
import com.example.robopoc.stubs.ShadowCredentialManager
import com.example.robopoc.storage.RecordingRepository
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class RecordTest : AppTest() {
    /**
     * listFiles returns null if the directory is missing, hence orEmpty.
     */
    private fun wavFiles() = filesDir().listFiles { f -> f.name.endsWith(".wav") }.orEmpty().toList()

    private fun storedEntries() = runBlocking {
        RecordingRepository(RuntimeEnvironment.getApplication(), ShadowCredentialManager.ACCOUNT_SUB).loadAll()
    }

    @Test
    fun withThePermissionRefusedTheCardShowsAndNothingRecords() {
        val app = launchApp()
        compose.signIn()
        compose.onNodeWithText("Record").performClick()
        // Robolectric keeps the last permission request, and answering it with PERMISSION_DENIED
        // acts out a user refusing.
        app.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
            )
        }
        compose.waitForText("Microphone permission is required to record.")
        compose.onNodeWithText("Record").assertExists()
        assertTrue(wavFiles().isEmpty() && storedEntries().isEmpty())
    }

    @Test
    fun stopThenSaveLeavesAWavWhoseHeaderMatchesItsDataAndAnEntry() {
        launchApp()
        compose.signIn()
        // This needs espeak-ng and sox on the path.
        val samples = speechSamples("we start the meeting")
        compose.recordAndSave(samples)

        // Saving finishes in the background, so the test polls until the entry is stored.
        compose.waitFor { storedEntries().isNotEmpty() }
        val wav = wavFiles().single()
        assertEquals(wav.name, storedEntries().single().audioFilePath)
        RandomAccessFile(wav, "r").use { raf ->
            fun intAt(offset: Long) = raf.run { seek(offset); Integer.reverseBytes(readInt()) }
            // After the 44-byte header, each 16-bit sample takes 2 bytes.
            assertEquals(samples.size * 2L, wav.length() - 44)
            // The RIFF size at offset 4 equals 36 plus the data bytes, which is the file length
            // minus 8.
            assertEquals(wav.length() - 8, intAt(4).toLong())
            assertEquals(wav.length() - 44, intAt(40).toLong())
        }
    }

    @Test
    fun discardAfterConfirmingLeavesNoFileAndNoEntry() {
        launchApp()
        compose.signIn()
        compose.record(speechSamples("never mind"))
        compose.onNodeWithText("Discard").performClick()
        // The first click opens the confirmation; this one targets the dialog's own button, since
        // both carry the text "Discard".
        compose.onNode(hasText("Discard") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Record")
        assertTrue(wavFiles().isEmpty() && storedEntries().isEmpty())
    }

    @Test
    fun aFileThatCannotBeOpenedEndsTheSessionWithAnError() {
        val errors = mutableListOf<Exception>()
        val recorder = AudioRecorder(onRecordingFinished = { _, _ -> })
        // The "missing" directory does not exist, so the file cannot be opened; the test expects
        // onError to be called and recording to stop.
        recorder.start(File(filesDir(), "missing/recording.wav"), CoroutineScope(Dispatchers.IO), onError = { errors += it })
        compose.waitFor(5_000) { errors.isNotEmpty() }
        assertFalse(recorder.isRecording)
    }

    @Test
    fun silenceDetectorTimesOutOnLongSilenceButNotWhenSpeechBreaksIt() {
        // At 16 kHz this is one second of zeros, whose RMS of 0 counts as silent.
        val second = ShortArray(16_000)
        // A square wave of ±6000 has RMS 6000, well above the 500 silence threshold.
        val speech = ShortArray(16_000) { (if (it % 40 < 20) 6000 else -6000).toShort() }
        val detector = SilenceDetector(16_000)
        // 119 silent seconds stay below the 120-second timeout, and the speech buffer then resets
        // the count to 0.
        repeat(119) { detector.onSamples(second, second.size) }
        detector.onSamples(speech, speech.size)
        repeat(119) { detector.onSamples(second, second.size) }
        assertFalse(detector.hasTimedOut)
        // The count reaches 119 + 2 = 121 seconds, and 121 >= 120 times it out.
        repeat(2) { detector.onSamples(second, second.size) }
        assertTrue(detector.hasTimedOut)
        // Each of the 5 parts has 3200 samples, which is 80 whole periods, so each level is 6000 /
        // 32768, about 0.18.
        assertTrue(SilenceDetector.segmentLevels(speech, speech.size, 5).all { it > 0.1f })
    }
}
