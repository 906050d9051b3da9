// Stand-in for the phone's speaker: Robolectric's ShadowAudioTrack drops 16-bit writes.
// This keeps each track's samples in [clips] and moves the play head on in real time
// from play(), at 44,100 frames a second.
package com.bravolin.app.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.util.Collections

@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    private var frames = 0
    private var startedNs = 0L

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        clips.add(data.copyOfRange(offset, offset + size))
        frames += size
        return size
    }

    @Implementation
    public override fun play() {
        super.play()
        startedNs = System.nanoTime()
    }

    @Implementation
    public override fun getPlaybackHeadPosition(): Int =
        if (startedNs == 0L) 0 else minOf(frames.toLong(), (System.nanoTime() - startedNs) * 44100 / 1_000_000_000L).toInt()

    companion object {
        /** All that was played, a clip a track, oldest first. */
        val clips: MutableList<ShortArray> = Collections.synchronizedList(ArrayList())
    }
}
