/*
 * Synthesises mono 16-bit PCM on a thread of its own and streams it to an AudioTrack one
 * 1024-sample chunk at a time. The setters may be called from any thread; they only store volatile
 * targets, which the play loop reads once per chunk and glides its own copies toward, so changes
 * ramp in over several chunks instead of jumping. start spawns the thread once, and stop clears
 * the flag and joins, after which the loop stops and releases the track. Phase accumulators live
 * across chunks, so the waveform stays continuous from one chunk to the next.
 */
package com.example

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

// Generative scanner sound: a pulsed tone that rises and quickens as the distance falls, static
// that grows as the stability falls, and a sweep as loud as the scan intensity.
class AudioGenerator {
    private val sampleRate = 22050
    /**
     * At 22050 Hz one chunk lasts 1024 / 22050 ≈ 46.4 ms.
     */
    private val chunkSamples = 1024

    /**
     * Volatile so a value written by a caller's thread is seen by the play thread on its next
     * chunk; no other locking is used.
     */
    @Volatile private var targetDistance = 8.3f
    @Volatile private var targetStability = 0.85f
    @Volatile private var targetScanIntensity = 0f
    @Volatile private var running = false
    private var thread: Thread? = null

    fun setTargetDistance(metres: Float) {
        targetDistance = metres
    }

    fun setTargetStability(stability: Float) {
        targetStability = stability
    }

    fun setScanIntensity(intensity: Float) {
        targetScanIntensity = intensity
    }

    fun start() {
        // A second start while the loop runs returns without spawning another thread.
        if (running) return
        running = true
        thread = Thread(::play, "AudioGenerator").apply { start() }
    }

    fun stop() {
        running = false
        // Blocks the caller until the loop finishes its current blocking write and releases the
        // track.
        thread?.join()
        thread = null
    }

    private fun play() {
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
            .setAudioFormat(format)
            .setBufferSizeInBytes(chunkSamples * 4)
            .build()
        // One chunk of shorts in native byte order, the order AudioTrack reads 16-bit PCM from a
        // ByteBuffer in.
        val buffer = ByteBuffer.allocateDirect(chunkSamples * 2).order(ByteOrder.nativeOrder())
        // Starting the local copies at the targets means the first chunk does not glide in from
        // other values.
        var distance = targetDistance
        var stability = targetStability
        var scanIntensity = targetScanIntensity
        var tonePhase = 0.0
        var pulsePhase = 0.0
        var sweepPhase = 0.0
        var sweepPosition = 0.0
        track.play()
        while (running) {
            // Glide a tenth of the way toward the latest targets each chunk (about 46 ms).
            distance += (targetDistance - distance) * 0.1f
            stability += (targetStability - stability) * 0.1f
            scanIntensity += (targetScanIntensity - scanIntensity) * 0.1f
            // 0 at 10 m and beyond, 1 at the 1.8 m floor
            val nearness = ((10f - distance) / 8.2f).coerceIn(0f, 1f)
            val toneHz = 220.0 + 660.0 * nearness
            val pulseHz = 1.0 + 7.0 * nearness
            buffer.clear()
            repeat(chunkSamples) {
                // Phases are fractions of a cycle kept in [0, 1), so they never grow large enough
                // to lose double precision.
                tonePhase = (tonePhase + toneHz / sampleRate) % 1.0
                pulsePhase = (pulsePhase + pulseHz / sampleRate) % 1.0
                // Advances 2 / sampleRate a sample, so the sweep rises from 300 to 1500 Hz every
                // half second, then starts over.
                sweepPosition = (sweepPosition + 2.0 / sampleRate) % 1.0
                sweepPhase = (sweepPhase + (300.0 + 1200.0 * sweepPosition) / sampleRate) % 1.0
                // The tone sounds for the first 30% of each pulse cycle: at 1 Hz, 300 ms on and
                // 700 ms off.
                val tone = if (pulsePhase < 0.3) 0.4 * sin(2 * PI * tonePhase) else 0.0
                val static = 0.5 * (1 - stability) * (Random.nextDouble() * 2 - 1)
                val sweep = 0.4 * scanIntensity * sin(2 * PI * sweepPhase)
                // The parts can sum to 0.4 + 0.5 + 0.4 = 1.3, so the sum is clipped to [−1, 1]
                // before scaling to 16 bits.
                buffer.putShort(((tone + static + sweep).coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort())
            }
            buffer.flip()
            // The blocking write paces the loop to the playback rate, which is what makes each
            // glide step last one chunk.
            track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING)
        }
        track.stop()
        track.release()
    }
}
