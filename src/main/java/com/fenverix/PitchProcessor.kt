package com.fenverix

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pure Kotlin pitch shifter.
 * No native code, no external dependencies.
 * Algorithm: resample by the pitch ratio, which changes duration along with pitch.
 */
object PitchProcessor {

    data class AudioData(
        val sampleRate: Int,
        val channels: Int,
        val samples: ShortArray
    )

    /**
     * Pitch shift using cubic-interpolated time-domain resampling.
     * semitones: float value, negative = lower, positive = higher.
     */
    fun shiftPitch(audio: AudioData, semitones: Float): AudioData {
        // Returns the same instance, not a copy.
        if (semitones == 0f || audio.samples.isEmpty()) return audio
        val ratio = 2.0.pow(semitones / 12.0)

        // Resample by ratio (changes duration AND pitch)
        // Whole frames are resampled, each channel of interleaved audio from its own samples.
        val src = audio.samples
        val ch = audio.channels
        val srcLen = src.size / ch
        // For example, +12 semitones gives a ratio of 2.0, so 1000 frames become 500 and play an
        // octave higher in half the time.
        val dstLen = (srcLen / ratio).toInt()
        val resampled = ShortArray(dstLen * ch)

        for (i in resampled.indices) {
            val srcPos = i / ch * ratio
            val srcIdx = srcPos.toInt()
            val t = srcPos - srcIdx
            val k = i % ch
            // With no right neighbour left, the last source frame is repeated.
            if (srcIdx + 1 >= srcLen) {
                resampled[i] = src[(srcLen - 1) * ch + k]
            } else {
                // Four neighbouring frames, clamped to the array bounds
                val a = src[max(0, srcIdx - 1) * ch + k].toInt()
                val b = src[srcIdx * ch + k].toInt()
                val c = src[min(srcLen - 1, srcIdx + 1) * ch + k].toInt()
                val d = src[min(srcLen - 1, srcIdx + 2) * ch + k].toInt()
                // Cubic Hermite interpolation
                val t2 = t * t
                val t3 = t2 * t
                val interpolated = 0.5 * (2.0*b +
                        (-a + c) * t +
                        (2.0*a - 5.0*b + 4.0*c - d) * t2 +
                        (-a + 3.0*b - 3.0*c + d) * t3)
                // The cubic can overshoot past the neighbouring samples, so the result is clamped
                // to the 16-bit range before narrowing.
                resampled[i] = interpolated.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }

        return AudioData(audio.sampleRate, audio.channels, resampled)
    }
}
