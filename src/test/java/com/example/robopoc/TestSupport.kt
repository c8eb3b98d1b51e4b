package com.example.robopoc

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.robopoc.stubs.ProxyStandIn
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Runs each test on the app started as its launcher does; the app is closed after the test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule launches no activity: each test starts MainActivity through launchApp or calls app
     * code directly.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private var app: ActivityScenario<MainActivity>? = null

    /** Starts the app with nobody signed in and the proxy stand-in serving. */
    fun launchApp(): ActivityScenario<MainActivity> {
        // ProxyStandIn and FirebaseAuth are process-wide singletons, so a failure flag, busy count
        // or signed-in user left by an earlier test would carry over. They are reset before launch
        // so the first screen and requests see a clean state.
        ProxyStandIn.start()
        ProxyStandIn.failTranscriptions = false
        ProxyStandIn.busySummaries = 0
        FirebaseAuth.getInstance().signOut()
        return ActivityScenario.launch(MainActivity::class.java).also { app = it }
    }

    @After
    fun closeApp() {
        app?.close()
        // Lets Compose take in state written outside the app, which the next test's looper reset would lose.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits for [condition] while the main looper runs, as it does on a device. */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 30_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) {
        // Work posted to the paused Robolectric main looper runs only when idled, so each check
        // first drains it.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Signs in on the sign-in screen as a user does and waits for the record screen. */
fun ComposeTestRule.signIn() {
    onNodeWithText("Sign in with Google").performClick()
    waitForText("Record")
}

fun filesDir(): File = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir

fun grantMicrophone() =
    shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        .grantPermissions(Manifest.permission.RECORD_AUDIO)

/** Speech by espeak-ng as 16 kHz 16-bit mono samples, made by sox. */
fun speechSamples(text: String): ShortArray {
    val dir = File(System.getProperty("java.io.tmpdir"))
    val wav = File.createTempFile("speech", ".wav", dir)
    val raw = File.createTempFile("speech", ".raw", dir)
    for (command in listOf(
        listOf("espeak-ng", "-w", wav.path, text),
        listOf("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.path),
    )) check(ProcessBuilder(command).inheritIO().start().waitFor() == 0) { "$command failed" }
    val bytes = raw.readBytes()
    // Little-endian pairs: the low byte is masked so its sign is not extended. For example, bytes
    // 0x34, 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give -1. An odd trailing byte is dropped.
    return ShortArray(bytes.size / 2) { ((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xFF)).toShort() }
}

/**
 * The microphone hears [samples] once, then nothing more arrives until the recording ends. The
 * result tells whether all of them were read.
 */
fun feedMicrophone(samples: ShortArray): () -> Boolean {
    var position = 0
    // The provider is used by every AudioRecord made after this call, including the one Record
    // starts.
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Once the clip is used up, reads return 0 after a short sleep instead of
                // busy-looping the recording thread.
                if (position >= samples.size) {
                    Thread.sleep(20)
                    return 0
                }
                // Bounded by both the caller's buffer and what is left, so the last read may be
                // short.
                val count = minOf(sizeInShorts, samples.size - position)
                samples.copyInto(audioData, offsetInShorts, position, position + count)
                position += count
                return count
            }
        }
    }
    return { position >= samples.size }
}

/** Records [samples] from the home screen until all of them are heard. */
fun ComposeTestRule.record(samples: ShortArray) {
    // Granted before Record is clicked, so no permission request interrupts the recording.
    grantMicrophone()
    val heardAll = feedMicrophone(samples)
    onNodeWithText("Record").performClick()
    // Stop can only come after the whole clip has been read.
    waitFor { heardAll() }
}

/** Records [samples] from the home screen and saves them. */
fun ComposeTestRule.recordAndSave(samples: ShortArray) {
    record(samples)
    onNodeWithText("Stop").performClick()
    onNodeWithText("Save").performClick()
}
