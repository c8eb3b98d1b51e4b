package com.example.robopoc.recording

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the AudioRecord and its recording session state (running / paused / discarding).
 * Session flags are volatile so they can be flipped from any thread while the capture loop runs on IO.
 */
class AudioRecorder(
    private val onRecordingFinished: (savedFile: File, autoStopped: Boolean) -> Unit,
    private val onRecordingDiscarded: () -> Unit = {},
    private val onAudioLevel: (List<Float>) -> Unit = {}
) {
    val isRecording: Boolean get() = session?.running == true
    val isPaused: Boolean get() = session?.paused == true

    /**
     * Starts a new capture into [outputFile]. The capture loop runs on Dispatchers.IO via [scope] and
     * delivers [onAudioLevel] segment levels and [onRecordingFinished] on the main dispatcher when it ends.
     * The capture session is registered synchronously before the loop starts, so
     * [isRecording]/[isPaused]/[stop]/[pause]/[resume]/[discard] are safe to call immediately after this
     * returns. [onCaptureStarted] fires on the main dispatcher once the AudioRecord has started recording;
     * [onError] fires on the main dispatcher if the device's recorder can't be created or started, or
     * [outputFile] can't be written, instead of silently producing no recording.
     */
    fun start(
        outputFile: File,
        scope: CoroutineScope,
        onCaptureStarted: () -> Unit = {},
        onError: (Exception) -> Unit = {}
    ) {
        check(!isRecording) { "Already recording" }
        // The session is set before launching, so a stop or discard called right away is seen by
        // the loop when it starts.
        val session = Session()
        this.session = session

        scope.launch(Dispatchers.IO) {
            val record: AudioRecord
            try {
                val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
                check(minBufferSize > 0) { "Unable to determine AudioRecord buffer size on this device" }
                // At least two seconds of 16-bit samples.
                val bufferSizeInBytes = max(minBufferSize * 2, SAMPLE_RATE * 2 * 2)
                @SuppressLint("MissingPermission")
                record = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufferSizeInBytes
                )
            } catch (e: Exception) {
                // A failed setup clears running, so isRecording turns false and start can be
                // called again.
                session.running = false
                withContext(Dispatchers.Main) { onError(e) }
                return@launch
            }

            try {
                silenceDetector.reset()
                record.startRecording()
            } catch (e: Exception) {
                // startRecording failed after the record was built, so it is released here;
                // captureLoop, which would release it otherwise, never runs.
                record.release()
                session.running = false
                withContext(Dispatchers.Main) { onError(e) }
                return@launch
            }
            withContext(Dispatchers.Main) { onCaptureStarted() }
            try {
                captureLoop(session, record, outputFile)
            } catch (e: Exception) {
                // A file that can't be opened or written (missing folder, full storage) ends the
                // session, so isRecording turns false and start can be called again.
                session.running = false
                withContext(Dispatchers.Main) { onError(e) }
            }
        }
    }

    /** Ends the active recording session; it will be saved via [onRecordingFinished]. No-op if not recording. */
    fun stop() {
        session?.let {
            it.paused = false
            it.running = false
        }
    }

    /** Ends the active recording session and discards its file. No-op if not recording. */
    fun discard() {
        session?.let {
            it.discard = true
            it.paused = false
            it.running = false
        }
    }

    /** Pauses the active recording session. No-op if not currently recording or already paused. */
    fun pause() {
        // Only a running session can be paused, so a session that has already ended stays
        // unpaused.
        session?.let { if (it.running) it.paused = true }
    }

    /** Resumes a paused recording session. No-op if not paused. */
    fun resume() {
        session?.let { it.paused = false }
    }

    private class Session {
        @Volatile var running: Boolean = true
        @Volatile var paused: Boolean = false
        @Volatile var discard: Boolean = false
    }

    /** Per-AudioRecord-read capture loop: pause/resume across reads, 16-bit PCM straight to a WAV file. */
    private suspend fun captureLoop(session: Session, record: AudioRecord, outputFile: File) {
        val raf = try {
            RandomAccessFile(outputFile, "rw").also { WavHeader.writePlaceholder(it) }
        } catch (e: Exception) {
            // The finally below, which would stop and release the record, is not reached yet.
            record.stop()
            record.release()
            throw e
        }

        // One read of READ_CHUNK_BYTES as 16-bit samples.
        val shortBuffer = ShortArray(READ_CHUNK_BYTES / 2)
        var segmentsWritten = 0
        var stoppedForPause = false
        var autoStopped = false
        var pausedAtMs = 0L
        var totalBytesWritten = 0L

        try {
            while (session.running) {
                if (session.paused) {
                    if (!stoppedForPause) {
                        // The record stays stopped through the whole pause, and the header is
                        // patched once, so a file copied mid-pause already plays back correctly.
                        record.stop()
                        stoppedForPause = true
                        pausedAtMs = System.currentTimeMillis()
                        refreshHeader(raf, totalBytesWritten)
                    }
                    // A pause lasting PAUSE_TIMEOUT_MS (ten minutes) ends the session as an
                    // auto-stop; continue re-checks running and leaves the loop.
                    if (System.currentTimeMillis() - pausedAtMs >= PAUSE_TIMEOUT_MS) {
                        autoStopped = true
                        session.running = false
                        continue
                    }
                    delay(PAUSED_POLL_MS)
                    continue
                } else if (stoppedForPause) {
                    // Restarting capture resets silence tracking, so time spent paused is not
                    // counted as silence.
                    record.startRecording()
                    silenceDetector.reset()
                    stoppedForPause = false
                }

                val readCount = record.read(shortBuffer, 0, shortBuffer.size)
                if (readCount > 0) {
                    // Each 16-bit sample becomes two bytes, low byte first, as WAV requires; e.g.
                    // 8000 samples give 16000 bytes.
                    raf.write(shortsToLittleEndianBytes(shortBuffer, readCount))
                    totalBytesWritten += readCount * 2
                    segmentsWritten++

                    if (segmentsWritten >= HEADER_REFRESH_EVERY_CHUNKS) {
                        refreshHeader(raf, totalBytesWritten)
                        segmentsWritten = 0
                    }

                    silenceDetector.onSamples(shortBuffer, readCount)
                    val levels = SilenceDetector.segmentLevels(shortBuffer, readCount, LEVEL_SEGMENTS)
                    // This suspends each read until the main thread has taken the levels, so a
                    // busy main thread slows the loop.
                    withContext(Dispatchers.Main) { onAudioLevel(levels) }

                    if (silenceDetector.hasTimedOut) {
                        autoStopped = true
                        session.running = false
                    }
                } else if (readCount < 0) {
                    // A negative read is an AudioRecord error code; the session is ended as an
                    // auto-stop rather than retried.
                    autoStopped = true
                    session.running = false
                }
            }
        } finally {
            // Runs on every exit path, including a throw or a discard, so the sizes in the file
            // always match the bytes written before closing.
            WavHeader.patchHeader(raf, totalBytesWritten)
            raf.close()
            // When paused, the record was already stopped, so it is not stopped twice; release
            // always runs even if the loop threw.
            if (!stoppedForPause) record.stop()
            record.release()
        }

        withContext(Dispatchers.Main) {
            // Checked after the file is closed, so a discarded recording is deleted only once
            // nothing writes to it.
            if (session.discard) {
                outputFile.delete()
                onRecordingDiscarded()
            } else {
                onRecordingFinished(outputFile, autoStopped)
            }
        }
    }

    /** Patches the WAV header to reflect the bytes written so far, then seeks back to the end of the data. */
    private fun refreshHeader(raf: RandomAccessFile, totalBytesWritten: Long) {
        WavHeader.patchHeader(raf, totalBytesWritten)
        // The 44-byte WAV header precedes the PCM data, so the next write lands right after the
        // last sample; patchHeader may leave the file pointer inside the header.
        raf.seek(44 + totalBytesWritten)
    }

    private fun shortsToLittleEndianBytes(shorts: ShortArray, length: Int): ByteArray {
        val bytes = ByteArray(length * 2)
        for (i in 0 until length) {
            val sample = shorts[i].toInt()
            bytes[i * 2] = (sample and 0xFF).toByte()
            bytes[i * 2 + 1] = ((sample shr 8) and 0xFF).toByte()
        }
        return bytes
    }

    @Volatile
    private var session: Session? = null

    private val silenceDetector = SilenceDetector(sampleRate = SAMPLE_RATE)

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val READ_CHUNK_BYTES = 16000 // ~0.5s of audio per read
        private const val PAUSED_POLL_MS = 50L
        private const val LEVEL_SEGMENTS = 5

        /** Rewrite the WAV RIFF/data chunk sizes every this many reads (~5s of audio). */
        private const val HEADER_REFRESH_EVERY_CHUNKS = 10

        // 10 * 60 * 1000 = 600000 ms.
        private const val PAUSE_TIMEOUT_MS = 10 * 60 * 1000L

        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }
}
