package com.example.robopoc.recording

import java.io.RandomAccessFile

/**
 * Canonical 44-byte PCM WAV header for the recorder's fixed format (16 kHz, mono, 16-bit). The
 * sizes are written as 0 first and patched as data arrives, so a partly written file still plays.
 */
object WavHeader {
    private const val SAMPLE_RATE = 16000
    private const val CHANNELS = 1
    private const val BITS_PER_SAMPLE = 16

    /** Writes the header at the current position with sizes for 0 data bytes. */
    fun writePlaceholder(raf: RandomAccessFile) {
        // Bytes per sample frame: 1 channel × 16 bits / 8 = 2.
        val blockAlign = CHANNELS * BITS_PER_SAMPLE / 8
        raf.writeBytes("RIFF")
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data, which is 0 bytes so far.
        raf.writeIntLe(36)
        raf.writeBytes("WAVE")
        raf.writeBytes("fmt ")
        raf.writeIntLe(16) // fmt chunk size for PCM
        raf.writeShortLe(1) // audio format: PCM
        raf.writeShortLe(CHANNELS)
        raf.writeIntLe(SAMPLE_RATE)
        // 16000 × 2 = 32000 bytes per second.
        raf.writeIntLe(SAMPLE_RATE * blockAlign) // byte rate
        raf.writeShortLe(blockAlign)
        raf.writeShortLe(BITS_PER_SAMPLE)
        raf.writeBytes("data")
        raf.writeIntLe(0)
    }

    /** Leaves the file pointer inside the header; callers seek back to where they write. */
    fun patchHeader(raf: RandomAccessFile, dataBytes: Long) {
        // Offset 4 holds the RIFF size and offset 40 holds the data size. Both are 32-bit fields.
        raf.seek(4)
        raf.writeIntLe((36 + dataBytes).toInt())
        raf.seek(40)
        raf.writeIntLe(dataBytes.toInt())
    }

    // RandomAccessFile writes big-endian; WAV fields are little-endian.
    private fun RandomAccessFile.writeIntLe(value: Int) =
        write(byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte()))

    private fun RandomAccessFile.writeShortLe(value: Int) =
        write(byteArrayOf(value.toByte(), (value shr 8).toByte()))
}
