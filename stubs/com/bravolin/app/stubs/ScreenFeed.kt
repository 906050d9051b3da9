// Stand-in for the screen mirrored into the video encoder: Robolectric's MediaCodec has no
// input surface. This one hands out a Surface and queues a small key frame every ~33 ms, as
// the mirrored screen would, until the end of the stream is signalled. Robolectric's own codecs
// (which copy input to output) and MediaMuxer (which writes the raw samples) do the rest;
// install() gives the AAC encoder buffers as large as a real one's.
package com.bravolin.app.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class ScreenFeed : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec
    @Volatile private var feeding = false
    private var feeder: Thread? = null

    @Implementation
    protected fun createInputSurface(): Surface {
        feeding = true
        feeder = Thread({
            while (feeding) {
                Thread.sleep(33)
                queue(FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME)
            }
        }, "screen-frames").also { it.start() }
        return Surface(SurfaceTexture(0))
    }

    @Implementation
    protected fun signalEndOfInputStream() {
        feeding = false
        feeder?.join()
        queue(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    private fun queue(data: ByteArray, flags: Int) {
        // Before start() the codec takes no input; that frame is skipped.
        val i = runCatching { codec.dequeueInputBuffer(100_000) }.getOrDefault(-1)
        if (i < 0) return
        codec.getInputBuffer(i)!!.apply { clear(); put(data) }
        codec.queueInputBuffer(i, 0, data.size, System.nanoTime() / 1000, flags)
    }

    companion object {
        /** What each screen frame holds. */
        val FRAME = "SCREEN FRAME".toByteArray()

        fun install() = addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
    }
}
