/*
 * Checks PitchProcessor.shiftPitch on small hand-made clips. A zero shift returns the very same
 * object, a 12-semitone shift halves the sample count, resampled values are clamped to 16 bits,
 * and stereo channels stay apart.
 */
package com.fenverix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PitchProcessorTest {
    private fun clip(vararg samples: Int) = PitchProcessor.AudioData(44100, 1, ShortArray(samples.size) { samples[it].toShort() })

    @Test
    fun zeroReturnsTheSameClipAndAnOctaveUpHalvesIt() {
        val audio = clip(*IntArray(1000) { it })
        assertSame(audio, PitchProcessor.shiftPitch(audio, 0f))
        val up = PitchProcessor.shiftPitch(audio, 12f)
        assertEquals(500, up.samples.size)
        assertEquals(44100, up.sampleRate)
        // An octave up steps two source samples per output, so output 499 reads source position
        // 998 on the ramp.
        assertEquals(998, up.samples[499].toInt())
    }

    @Test
    fun overshootIsClampedToSixteenBits() {
        // Halfway between two full-scale samples the cubic passes the 16-bit range; unclamped it would wrap.
        val down = PitchProcessor.shiftPitch(clip(0, 32767, 32767, 0, -32768, -32768, 0), -12f)
        // Output 3 sits at source position 1.5, between the two 32767 samples. Output 9 sits at
        // 4.5, between the two -32768 samples.
        assertEquals(32767, down.samples[3].toInt())
        assertEquals(-32768, down.samples[9].toInt())
    }

    @Test
    fun stereoIsShiftedFrameByFrame() {
        val stereo = PitchProcessor.AudioData(44100, 2, ShortArray(2000) { if (it % 2 == 0) 1000 else -1000 })
        val up = PitchProcessor.shiftPitch(stereo, 12f).samples
        assertEquals(1000, up.size)
        // Each output frame keeps its own channel's value, so even and odd samples never mix.
        up.forEachIndexed { i, s -> assertEquals(if (i % 2 == 0) 1000 else -1000, s.toInt()) }
    }
}
