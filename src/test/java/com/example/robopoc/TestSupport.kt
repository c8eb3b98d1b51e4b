package com.example.robopoc

import android.Manifest
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.robopoc.stubs.ProxyStandIn
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Starts the app as its launcher does, with nobody signed in and the proxy stand-in serving. */
fun launchApp(): ActivityScenario<MainActivity> {
    ProxyStandIn.start()
    ProxyStandIn.failTranscriptions = false
    ProxyStandIn.busySummaries = 0
    FirebaseAuth.getInstance().signOut()
    return ActivityScenario.launch(MainActivity::class.java)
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
    return ShortArray(bytes.size / 2) { ((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xFF)).toShort() }
}

/**
 * The microphone hears [samples] once, then nothing more arrives until the recording ends. The
 * result tells whether all of them were read.
 */
fun feedMicrophone(samples: ShortArray): () -> Boolean {
    var position = 0
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                if (position >= samples.size) {
                    Thread.sleep(20)
                    return 0
                }
                val count = minOf(sizeInShorts, samples.size - position)
                samples.copyInto(audioData, offsetInShorts, position, position + count)
                position += count
                return count
            }
        }
    }
    return { position >= samples.size }
}

/** Records [text] as speech from the home screen and saves it. */
fun ComposeTestRule.recordAndSave(text: String) {
    grantMicrophone()
    val heardAll = feedMicrophone(speechSamples(text))
    onNodeWithText("Record").performClick()
    waitUntil(30_000) { heardAll() }
    onNodeWithText("Stop").performClick()
    onNodeWithText("Save").performClick()
}
