// Stand-in for the device's speaker, for the tests only: Robolectric's ShadowAudioTrack leaves
// native_write_short unshadowed, so a MODE_STATIC track never gets its data and play() throws.
// This shadow takes every sample written; robolectric.properties registers it for every run.
package com.fenverix

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class SpeakerShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}
