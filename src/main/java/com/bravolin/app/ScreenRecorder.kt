/*
 * Records the screen together with a pushed PCM stream into an MP4 entry in the media library. The
 * constructor creates a pending MediaStore entry and opens a muxer on its file descriptor. It also
 * configures an AVC encoder that takes its input from a surface and a mono AAC encoder; if any of
 * this fails, everything opened so far is released and the entry is deleted. start() mirrors the
 * projection onto the video encoder's surface and runs one thread that drains video and one that
 * paces 20 ms PCM blocks from the FIFO into the audio encoder. Both hand output to the muxer under
 * muxLock, and stop() publishes the file only if a video sample reached it.
 */
package com.bravolin.app

import android.content.ContentValues
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lokaler Bildschirmrekorder: H.264-Video + AAC-Audio
 * → MP4 in der Medienbibliothek. Video kommt direkt per VirtualDisplay,
 * Audio per Push in [pushOut].
 */
class ScreenRecorder(
    private val context: Context,
    private val projection: MediaProjection,
    screenWidth: Int,
    screenHeight: Int,
    private val dpi: Int,
) {
    /**
     * SR is the audio sample rate, and FRAME is 44100 / 50 = 882 samples per block.
     */
    private companion object {
        const val SR = 44100
        const val FRAME = SR / 50 // 20 ms
    }

    /**
     * Capacity argument is SR * 65 = 2,866,500, which is 65 seconds' worth of samples at SR.
     */
    private val out = PcmFifo(SR * 65)

    private val uri: Uri
    private val pfd: ParcelFileDescriptor
    private val muxer: MediaMuxer
    private val video: MediaCodec
    private val audio: MediaCodec
    private val width: Int
    private val height: Int

    /**
     * Guards the track indices, muxerStarted, wroteVideo, sawKeyFrame and every muxer call, which
     * both worker threads and stop() reach.
     */
    private val muxLock = Object()
    private var videoTrack = -1
    private var audioTrack = -1
    private var muxerStarted = false
    private var wroteVideo = false
    private var sawKeyFrame = false
    /**
     * Microseconds on the System.nanoTime clock at start(); the audio clock counts from it, and
     * video timestamps are shifted by it.
     */
    private var startUs = 0L

    private var display: VirtualDisplay? = null
    private var surface: Surface? = null
    /**
     * Volatile because start()/stop() write it while the worker threads and pushOut callers read
     * it.
     */
    @Volatile private var running = false
    private var videoThread: Thread? = null
    private var audioThread: Thread? = null

    init {
        val name = "BravoLin_" +
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".mp4"
        val cv = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Recordings")
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // IS_PENDING = 1 keeps the entry hidden until stop() clears it or deletes the entry.
        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
            ?: throw IOException("Cannot create the video file")
        // Kept so a failed setup can release whatever it had already opened.
        val opened = ArrayList<() -> Unit>()
        try {
            pfd = resolver.openFileDescriptor(uri, "rw")
                ?: throw IOException("Cannot open the video file")
            opened += pfd::close
            muxer = MediaMuxer(pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            opened += muxer::release

            // Kodierer brauchen durch 16 teilbare Maße. Erst Vollbild
            // versuchen, bei Absagen halbes Maß.
            var w = (screenWidth / 16) * 16
            var h = (screenHeight / 16) * 16
            video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            opened += video::release
            try {
                video.configure(videoFormat(w, h), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (e: Exception) {
                // reset() returns the codec to its unconfigured state, so the second configure
                // with half size is allowed.
                video.reset()
                // For a 1080×2400 screen, full size is 1072×2400 and this fallback gives 528×1200.
                w = ((screenWidth / 2) / 16) * 16
                h = ((screenHeight / 2) / 16) * 16
                video.configure(videoFormat(w, h), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }
            width = w
            height = h

            audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            opened += audio::release
            val af = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SR, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                // 882 * 2 * 4 = 7056 bytes, which is four times one 1764-byte PCM block.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME * 2 * 4)
            }
            audio.configure(af, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            // Releases what was opened, newest first, and removes the pending media entry, so a
            // failed setup leaves no empty file behind.
            opened.reversed().forEach { runCatching(it) }
            resolver.delete(uri, null, null)
            throw e
        }
    }

    /**
     * COLOR_FormatSurface means frames arrive through createInputSurface(); at 30 fps with an
     * I-frame interval of 1, there is about one keyframe per second.
     */
    private fun videoFormat(w: Int, h: Int) =
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, 10_000_000)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }

    fun start() {
        // The input surface has to be created after configure and before start, as MediaCodec
        // requires.
        val surface: Surface = video.createInputSurface()
        this.surface = surface
        video.start()
        audio.start()
        startUs = System.nanoTime() / 1000
        running = true
        display = projection.createVirtualDisplay(
            "BravoLinRecording", width, height, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null,
        )
        // Polls output until running clears, then signals end of input on the surface and drains
        // until EOS or the 3 s deadline.
        videoThread = Thread({
            while (running) drain(video, true, false)
            video.signalEndOfInputStream()
            drain(video, true, true)
        }, "rec-video").also { it.start() }
        audioThread = Thread(::audioLoop, "rec-audio").also { it.start() }
    }

    /** Nimmt PCM für die Tonspur entgegen, solange die Aufnahme läuft. */
    fun pushOut(pcm: ShortArray) {
        // Samples pushed before start() or after stop() are discarded.
        if (running) out.write(pcm)
    }

    /** Beendet sauber; liefert die fertige Datei oder null bei Fehler. */
    fun stop(): Uri? {
        // Clearing running ends both loops; each join waits at most 5 s before teardown continues
        // anyway.
        running = false
        audioThread?.join(5_000)
        videoThread?.join(5_000)
        display?.release()
        projection.stop()
        // stop() is wrapped so that a failing codec still gets released.
        runCatching { video.stop() }
        video.release()
        runCatching { audio.stop() }
        audio.release()
        surface?.release()
        var ok = false
        synchronized(muxLock) {
            // Without a started muxer and at least one video sample, the recording counts as
            // failed and its entry is deleted.
            if (muxerStarted && wroteVideo) ok = runCatching { muxer.stop() }.isSuccess
        }
        runCatching { muxer.release() }
        pfd.close()
        val resolver = context.contentResolver
        return if (ok) {
            // Clearing IS_PENDING makes the finished file visible in the media library.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            uri
        } else {
            resolver.delete(uri, null, null)
            null
        }
    }

    /**
     * Die Audiouhr: alle 20 ms einen Block aus der FIFO holen (Stille,
     * wo nichts da ist) und in den AAC-Kodierer schieben — die PTS kommt
     * aus der Sampleanzahl, damit der Ton synchron zum Video läuft.
     * Nach dem Stopp wird EOS ans Ende gehängt, damit der Track fertig wird.
     */
    private fun audioLoop() {
        val pcm = ShortArray(FRAME)
        val bytes = ByteArray(FRAME * 2)
        // startUs converted back to nanoseconds, so it can be compared with System.nanoTime().
        val t0 = startUs * 1000
        var samples = 0L
        while (running) {
            // bis zur Sollzeit des nächsten Blocks warten
            val waitMs = (1_000_000_000L * samples / SR + t0 - System.nanoTime()) / 1_000_000
            if (waitMs > 0) SystemClock.sleep(waitMs)
            pcm.fill(0)
            out.read(pcm)
            // Converts to 16-bit little-endian PCM, low byte first; for example, -2 becomes the
            // bytes 0xFE, 0xFF.
            for (i in 0 until FRAME) {
                val s = pcm[i].toInt()
                bytes[i * 2] = (s and 0xFF).toByte()
                bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
            }
            queueAudio(bytes, samples, 0)
            samples += FRAME
            drain(audio, false, false)
        }
        // An empty buffer carries only the EOS flag, with the next timestamp in sequence.
        queueAudio(ByteArray(0), samples, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        drain(audio, false, true)
    }

    private fun queueAudio(data: ByteArray, samples: Long, flags: Int) {
        // Waits up to 20 ms; if no input buffer is free, this block is dropped, but the caller
        // still advances samples, so later timestamps stay on the clock.
        val i = audio.dequeueInputBuffer(20_000)
        if (i < 0) return
        val buf = audio.getInputBuffer(i) ?: return
        buf.clear()
        buf.put(data)
        // The timestamp is taken from the sample count, so samples = 44100 gives 1,000,000 µs.
        audio.queueInputBuffer(i, 0, data.size, 1_000_000L * samples / SR, flags)
    }

    /** Holt, was fertig ist, und gibt es an den Muxer. [toEnd] fährt bis zum EOS. */
    private fun drain(codec: MediaCodec, isVideo: Boolean, toEnd: Boolean) {
        val info = MediaCodec.BufferInfo()
        // The deadline only matters when toEnd is set; each call gets its own 3 s window.
        val deadline = SystemClock.elapsedRealtime() + 3000 // bei toEnd nie ewig hängen, wenn der Kodierer spinnt
        while (true) {
            val i = codec.dequeueOutputBuffer(info, 10_000)
            when {
                i == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // Without toEnd, the first empty 10 ms poll returns, so the audio loop goes
                    // back to its pacing and the video loop polls again.
                    if (!toEnd) return
                    if (SystemClock.elapsedRealtime() > deadline) return // ~3 s bis zum EOS, dann HART beenden
                }
                i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> addTrack(codec.outputFormat, isVideo)
                i >= 0 -> {
                    val buf = codec.getOutputBuffer(i)
                    // Codec-config buffers are skipped; the muxer receives that data through the
                    // output format passed to addTrack.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (buf != null && !isConfig && info.size > 0) {
                        write(buf, info, isVideo)
                    }
                    codec.releaseOutputBuffer(i, false)
                    // An EOS buffer ends the drain, whether or not toEnd is set.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun addTrack(format: MediaFormat, isVideo: Boolean) {
        synchronized(muxLock) {
            if (isVideo) videoTrack = muxer.addTrack(format) else audioTrack = muxer.addTrack(format)
            // The muxer starts only once both tracks exist, because earlier output was discarded
            // by write(); the sync-frame request gives video a keyframe to start from.
            if (videoTrack >= 0 && audioTrack >= 0 && !muxerStarted) {
                muxer.start()
                muxerStarted = true
                // das erste Video-Bild wird ein Keyframe
                video.setParameters(Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                })
            }
        }
    }

    private fun write(buf: ByteBuffer, info: MediaCodec.BufferInfo, isVideo: Boolean) {
        synchronized(muxLock) {
            // Output that arrives before both tracks are added is dropped.
            if (!muxerStarted) return
            if (isVideo) {
                if (!sawKeyFrame) {
                    // Video is skipped until the first keyframe, so the file starts with a
                    // decodable frame.
                    if (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME == 0) return
                    sawKeyFrame = true
                }
                // Shifts video timestamps to the same origin as audio, whose timestamps start at 0
                // at startUs.
                info.presentationTimeUs -= startUs
            }
            // Samples stamped before the recording's origin are dropped.
            if (info.presentationTimeUs < 0) return
            // Limits the buffer to this sample's bytes before handing it to the muxer.
            buf.position(info.offset)
            buf.limit(info.offset + info.size)
            muxer.writeSampleData(if (isVideo) videoTrack else audioTrack, buf, info)
            if (isVideo) wroteVideo = true
        }
    }
}
