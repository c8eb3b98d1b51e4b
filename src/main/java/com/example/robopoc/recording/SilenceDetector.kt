package com.example.robopoc.recording

import kotlin.math.sqrt

/**
 * Tracks how long the input has been continuously silent, so a recording left running in a quiet
 * room can be stopped automatically. Time is counted in samples, not wall-clock time, so pauses in
 * reading are not mistaken for silence.
 */
class SilenceDetector(private val sampleRate: Int) {
    /**
     * Long keeps the count safe past Int's limit, which is about 37 hours of samples at 16 kHz.
     */
    private var silentSamples = 0L

    /**
     * This uses integer division. At 16000 Hz, 1,920,000 silent samples is 120 s and times out,
     * while 1,919,999 samples is 119 s and does not.
     */
    val hasTimedOut: Boolean
        get() = silentSamples / sampleRate >= SILENCE_TIMEOUT_SECONDS

    fun reset() {
        silentSamples = 0L
    }

    /** Judges the whole buffer by its RMS; one loud buffer restarts the silent run. */
    fun onSamples(buffer: ShortArray, count: Int) {
        // An empty buffer has RMS 0 and adds 0 samples, so it neither extends nor breaks the
        // silent run.
        if (rms(buffer, 0, count) < SILENCE_RMS_THRESHOLD) silentSamples += count else silentSamples = 0L
    }

    companion object {
        /** Below this RMS (of 32768) a buffer counts as silence; room noise stays under it, speech does not. */
        private const val SILENCE_RMS_THRESHOLD = 500.0

        /** Two minutes of continuous silence ends the recording. */
        private const val SILENCE_TIMEOUT_SECONDS = 2 * 60L

        /** Full scale of a 16-bit sample, used to map RMS into 0..1. */
        private const val FULL_SCALE = 32768f

        /**
         * Loudness (0..1) of each of [segments] equal parts of the first [count] samples, for the
         * level meter; always returns [segments] values, with 0f for an empty part.
         */
        fun segmentLevels(buffer: ShortArray, count: Int, segments: Int): List<Float> {
            // Part boundaries are rounded down, so the parts differ by at most one sample and
            // together cover all of them.
            return List(segments) { i ->
                val from = i * count / segments
                // For count 10 and segments 3, the boundaries are 0, 3, 6 and 10, giving parts of
                // 3, 3 and 4 samples.
                val to = (i + 1) * count / segments
                (rms(buffer, from, to - from) / FULL_SCALE).toFloat().coerceIn(0f, 1f)
            }
        }

        private fun rms(buffer: ShortArray, from: Int, count: Int): Double {
            // An empty range counts as silent, with RMS 0, so no division by zero happens below.
            if (count <= 0) return 0.0
            var sum = 0.0
            for (i in from until from + count) {
                val s = buffer[i].toDouble()
                sum += s * s
            }
            return sqrt(sum / count)
        }
    }
}
