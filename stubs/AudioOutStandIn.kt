// Stand-in for the speaker, which the JVM lacks: Robolectric's AudioTrack shadow drops PCM written
// as shorts (VoiceEngine's path), so this one keeps what is played for a run or test to read.
package com.gallanor.walkietalkie.stubs

import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowAudioOut : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        played.add(audioData.copyOfRange(offset, offset + size))
        return size
    }

    companion object {
        /** Every PCM buffer written to any track since the last reset. */
        @JvmField val played = CopyOnWriteArrayList<ShortArray>()

        @Resetter @JvmStatic fun reset() = played.clear()
    }
}
