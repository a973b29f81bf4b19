/*
 * Captures mono 16-bit PCM from the microphone on a background thread into an in-memory buffer,
 * and can turn what has been captured so far into a loudness-normalised WAV file. start() launches
 * the reader thread. snapshotWav() can run while it records because both sides lock the shared
 * buffer. stop() ends the loop and releases the AudioRecord. The AudioRecord is built once in the
 * constructor, so after stop() its state is no longer initialised and start() returns false.
 */
package com.prinenia.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.math.abs

class StreamingWavRecorder(context: Context) {
    /**
     * Checked once at construction, so a permission granted later does not help this instance.
     */
    private val hasPermission = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    /**
     * Size in bytes; a zero or negative result is an error code and leaves record null.
     */
    private val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    /**
     * Null when permission is missing, the buffer size is invalid, construction throws or
     * initialisation fails.
     */
    private val record: AudioRecord? = runCatching {
        if (!hasPermission || minBuffer <= 0) return@runCatching null
        AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2)
            .takeIf { it.state == AudioRecord.STATE_INITIALIZED }
    }.getOrNull()
    /**
     * Written by the worker thread and read by snapshotWav, always under its own lock; it grows by
     * 88,200 bytes per second of recording.
     */
    private val pcm = ByteArrayOutputStream()
    private var worker: Thread? = null
    /**
     * Volatile so the worker thread sees stop() clearing it.
     */
    @Volatile private var running = false

    /**
     * True once recording and the thread have started; false if any check fails or startRecording
     * throws.
     */
    fun start(): Boolean {
        if (!hasPermission || record == null || record.state != AudioRecord.STATE_INITIALIZED) return false
        val record: AudioRecord = record  // a local, so the lambdas below see it as non-null
        return runCatching {
            record.startRecording()
            running = true
            worker = Thread {
                // minBuffer counts bytes, so halving gives 16-bit samples, with a floor of 2048.
                val buffer = ShortArray(maxOf(2048, minBuffer / 2))
                while (running) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read > 0) {
                        // Little-endian: sample -2 (0xFFFE) becomes bytes 0xFE then 0xFF.
                        val bytes = ByteArray(read * 2)
                        for (index in 0 until read) {
                            val value = buffer[index].toInt()
                            bytes[index * 2] = (value and 0xff).toByte()
                            bytes[index * 2 + 1] = ((value shr 8) and 0xff).toByte()
                        }
                        synchronized(pcm) { pcm.write(bytes) }
                    } else if (read < 0) {
                        // A negative read is an error code, which ends the thread.
                        break
                    }
                }
            }.also { it.start() }
            true
        }.getOrDefault(false)
    }

    /**
     * Copies without clearing, so repeated calls return ever longer audio; under 4000 bytes (about
     * 45 ms at 44.1 kHz) gives null.
     */
    fun snapshotWav(): ByteArray? {
        val raw = synchronized(pcm) { pcm.toByteArray() }
        if (raw.size < 4000) return null
        return wav(normalize(raw))
    }

    /** Boosts quiet recordings towards a fixed peak level, with at most 8x gain. */
    private fun normalize(data: ByteArray): ByteArray {
        val samples = data.size / 2
        var peak = 0
        repeat(samples) { index ->
            val lo = data[index * 2].toInt() and 0xff
            val hi = data[index * 2 + 1].toInt() and 0xff
            // Values above 32767 are negative in two's complement: 0xFFFE = 65534 becomes -2.
            var sample = lo or (hi shl 8)
            if (sample > Short.MAX_VALUE) sample -= 65536
            peak = maxOf(peak, abs(sample))
        }
        // Silence and audio already at or above the target peak are returned unchanged.
        if (peak <= 0 || peak >= 23592) return data
        // Peak 1000 gives 23.6, capped to 8; peak 20000 gives about 1.18.
        val gain = minOf(8.0, 23592.0 / peak.toDouble())
        // A boost of 5% or less is not applied.
        if (gain <= 1.05) return data
        val out = ByteArray(data.size)
        repeat(samples) { index ->
            val lo = data[index * 2].toInt() and 0xff
            val hi = data[index * 2 + 1].toInt() and 0xff
            var sample = lo or (hi shl 8)
            if (sample > Short.MAX_VALUE) sample -= 65536
            val boosted = (sample * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[index * 2] = (boosted and 0xff).toByte()
            out[index * 2 + 1] = ((boosted shr 8) and 0xff).toByte()
        }
        return out
    }

    /**
     * The flag is cleared first so the loop exits; the thread is not joined, and the captured PCM
     * is kept for snapshotWav.
     */
    fun stop() {
        running = false
        runCatching { record?.stop() }
        runCatching { record?.release() }
        worker?.interrupt()
        worker = null
    }

    private fun wav(data: ByteArray): ByteArray {
        val output = ByteArrayOutputStream(44 + data.size)
        fun ascii(value: String) = output.write(value.toByteArray(Charsets.US_ASCII))
        fun le16(value: Int) { output.write(value and 0xff); output.write((value shr 8) and 0xff) }
        fun le32(value: Int) { output.write(value and 0xff); output.write((value shr 8) and 0xff); output.write((value shr 16) and 0xff); output.write((value shr 24) and 0xff) }
        // 44-byte header: RIFF size is 36 plus the data length, then a 16-byte fmt chunk.
        ascii("RIFF"); le32(36 + data.size); ascii("WAVE"); ascii("fmt "); le32(16)
        // Format 1 is PCM; the byte rate (88,200) and block align of 2 assume mono 16-bit.
        le16(1); le16(CHANNELS); le32(SAMPLE_RATE); le32(SAMPLE_RATE * 2); le16(2); le16(BITS)
        ascii("data"); le32(data.size); output.write(data)
        return output.toByteArray()
    }

    companion object {
        const val SAMPLE_RATE = 44_100
        private const val CHANNELS = 1
        private const val BITS = 16
    }
}
