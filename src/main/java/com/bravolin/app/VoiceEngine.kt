package com.bravolin.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock
import kotlin.math.max
import kotlin.math.pow

/**
 * Core loop: mic -> voice activity detection -> pitch-shift -> play back -> repeat.
 *
 * Runs on its own thread. The @Volatile settings may be written from any thread.
 *
 * Voice activity detection learns the room's background noise as it listens
 * (a low percentile of a sliding window of frame RMS) and triggers on swells
 * above that floor. After a phrase is cut by the maxSeconds limit, the trigger
 * is stricter for a while.
 */
class VoiceEngine(private val listener: Listener) {

    interface Listener {
        fun onState(state: String)          // listening | hearing | processing | talking | error
        fun onLevel(level: Float)           // normalized level for the meter
    }

    /** Pitch shift in semitones applied to the played-back voice. */
    @Volatile var semitones: Int = -4
    /** When true, the poke sound is pitched higher than the voice instead of lower. */
    @Volatile var baby: Boolean = false
    /** Max single-cut length in seconds. Beyond this the phrase is cut. */
    @Volatile var maxSeconds: Int = 10

    @Volatile private var running = false
    private var thread: Thread? = null

    // The sample used by the poke gesture. Pitched variants are computed on
    // demand and cached per semitone setting.
    @Volatile var ouchRaw: ShortArray? = null
    private val ouchCache = HashMap<Int, ShortArray>()
    @Volatile private var talking = false           // true while a processed phrase is playing
    @Volatile private var ignoreMicUntil = 0L       // mic input is ignored until this time

    @Synchronized
    fun start() {
        if (running) return
        running = true
        thread = Thread(::loop, "voice-engine").also { it.start() }
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        // Waits at most 2 s, so the loop thread may still be finishing when this returns.
        thread?.join(2000)
        thread = null
    }

    /**
     * Plays the poke sound, pitched relative to the current voice, on its own
     * short-lived thread. The mic is ignored for the sound's length plus a
     * short tail so hearing it can't trigger a cut. Does nothing while talking.
     */
    fun poke() {
        if (talking) return
        val st = semitones + (if (baby) BABY_OUCH_OFFSET else DEEP_OUCH_OFFSET)
        Thread({
            val pcm = ouchAt(st) ?: Dsp.thud(SR)
            // Example: 22050 samples is 500 ms, so the mic is ignored for 850 ms.
            ignoreMicUntil = SystemClock.elapsedRealtime() + pcm.size * 1000L / SR + 350
            playBlocking(pcm, null)
        }, "poke-sound").start()
    }

    /** Built on first use of a given pitch setting, then reused. */
    private fun ouchAt(st: Int): ShortArray? {
        val raw = ouchRaw ?: return null
        return synchronized(ouchCache) {
            // Keyed only by st. st = -5 gives a factor of about 0.749.
            ouchCache.getOrPut(st) { Dsp.pitchShift(raw, SR, 2.0.pow(st / 12.0).toFloat()).also {
                Dsp.normalize(it); Dsp.fadeEdges(it, SR / 200) } }
        }
    }

    private fun loop() {
        val minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME * 16)
            )
        } catch (e: Exception) { null }

        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            // Clearing running lets start() be called again.
            listener.onState("error"); running = false; return
        }

        val suppressor = if (NoiseSuppressor.isAvailable())
            runCatching { NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true } }.getOrNull() else null

        val frame = ShortArray(FRAME)
        val noise = NoiseFloor(FLOOR_WINDOW_FRAMES)
        val pre = ArrayDeque<ShortArray>()
        val buffer = ArrayList<ShortArray>()
        var recording = false
        var aboveCount = 0
        var quietFrames = 0
        var peakRms = 0f

        // After a forced (max-duration) cut the trigger stays stricter until this time.
        var strictUntil = 0L

        try {
            rec.startRecording()
            listener.onState("listening")

            while (running) {
                val n = rec.read(frame, 0, frame.size)
                // Zero or negative results (error codes) are skipped.
                if (n <= 0) continue
                // Copied because frame is reused by every read.
                val frameCopy = frame.copyOf(n)
                // Mic input is ignored while a poke sound plays, so it can't trigger a cut.
                val deafen = SystemClock.elapsedRealtime() < ignoreMicUntil
                // Deafened frames read as RMS 0 and are kept out of the noise floor, so the poke
                // sound never raises it. A zero also counts as silent while recording and resets
                // aboveCount.
                val r = if (deafen) 0f else Dsp.rms(frameCopy)
                if (!deafen) noise.add(r)
                val floor = noise.level().coerceAtLeast(MIN_FLOOR_RMS)

                // Live level readout, damped while no phrase is being recorded
                listener.onLevel(Dsp.level((r - floor).coerceAtLeast(0f)) * (if (recording) 1f else 0.5f))

                if (recording) {
                    buffer.add(frameCopy)
                    peakRms = max(r, peakRms * 0.995f)
                    // A frame is quiet below the larger of 1.8x floor and STOP_RMS, or below 12%
                    // of the peak. The peak decays by 0.995 per 20 ms frame and halves in about
                    // 2.8 s.
                    val silent = r < maxOf(floor * 1.8f, STOP_RMS) || r < peakRms * 0.12f
                    quietFrames = if (silent) quietFrames + 1 else 0
                    val secs = maxSeconds
                    // The buffer includes the pre-roll, so maxSeconds 10 cuts at 500 frames
                    // including those frames.
                    val long = buffer.size >= secs * FRAMES_PER_SECOND
                    val endSilence = if (secs > 15) END_SILENCE_LONG_FRAMES else END_SILENCE_FRAMES
                    val done = quietFrames >= endSilence || long
                    if (done) {
                        recording = false; aboveCount = 0
                        // The recorder is stopped while speak() blocks this thread, so the
                        // playback is not captured. It restarts below only if still running.
                        rec.stop()
                        // Drop most of the trailing silence, keeping a few frames
                        val cutAt = buffer.size - max(0, quietFrames - 8)
                        // The buffer starts with up to 15 pre-roll frames, which are subtracted so
                        // noise before the trigger can't make up the minimum length. Shorter
                        // phrases are dropped.
                        if (cutAt - PRE_ROLL_FRAMES >= MIN_SPEECH_FRAMES) {
                            speak(Dsp.concat(buffer.subList(0, cutAt)))
                        }
                        buffer.clear()
                        // A forced end makes the trigger stricter for a while.
                        if (long) strictUntil = SystemClock.elapsedRealtime() + STRICT_AFTER_CUT_MS
                        if (running) { rec.startRecording(); listener.onLevel(0f); listener.onState("listening") }
                    }
                } else {
                    pre.addLast(frameCopy)
                    if (pre.size > PRE_ROLL_FRAMES) pre.removeFirst()
                    if (!noise.ready) continue   // still learning the room

                    val strict = SystemClock.elapsedRealtime() < strictUntil
                    // Relative to the room's noise floor, but never below START_RMS
                    val threshold = maxOf(if (strict) 4.5f * floor else 3f * floor, START_RMS)
                    aboveCount = if (r > threshold) aboveCount + 1 else 0
                    // Needs 4 frames in a row (80 ms) normally, or 8 (160 ms) when strict.
                    if (aboveCount >= if (strict) 8 else 4) {
                        recording = true; quietFrames = 0; peakRms = r
                        // The phrase starts with the pre-roll, so its onset before the trigger is
                        // kept.
                        buffer.clear(); buffer.addAll(pre); pre.clear()
                        listener.onState("hearing")
                    }
                }
            }
        } finally {
            // stop() throws if the recorder is not recording.
            try { rec.stop() } catch (_: IllegalStateException) {}
            suppressor?.release()
            rec.release()
            listener.onLevel(0f)
        }
    }

    private fun speak(segment: ShortArray) {
        listener.onState("processing")
        val factor = 2.0.pow(semitones / 12.0).toFloat()
        val pitched = Dsp.pitchShift(segment, SR, factor)
        Dsp.normalize(pitched)
        Dsp.fadeEdges(pitched, SR / 100)

        // Pre-compute level envelope for the playback meter
        val env = Dsp.envelope(pitched, FRAME)
        talking = true
        listener.onState("talking")
        playBlocking(pitched) { pos ->
            val idx = (pos / FRAME).coerceAtMost(env.size - 1)
            listener.onLevel(env[idx])
        }
        talking = false
        listener.onLevel(0f)
        // short pause before listening again so room decay doesn't re-trigger
        SystemClock.sleep(250)
    }

    /**
     * Blocking in-memory playback with an optional position callback. With a
     * callback, playback also ends early once the engine is stopped.
     */
    private fun playBlocking(pcm: ShortArray, onPosition: ((Int) -> Unit)?) {
        if (pcm.isEmpty()) return
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SR)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        try {
            track.write(pcm, 0, pcm.size)
            // Mirror the played audio to the active recording, if any.
            Recording.sink?.pushOut(pcm)
            track.play()
            // The sound's length plus 1 s, so a stalled play head can't block forever.
            val deadline = SystemClock.elapsedRealtime() + pcm.size * 1000L / SR + 1000
            while (SystemClock.elapsedRealtime() < deadline) {
                val pos = track.playbackHeadPosition
                if (pos >= pcm.size) break
                if (onPosition != null) {
                    // Only playback with a callback (speak) stops early; pokes always play to the
                    // end.
                    if (!running) break
                    onPosition(pos)
                }
                SystemClock.sleep(33)
            }
            track.stop()
        } finally {
            track.release()
        }
    }

    /** Fixed-size ring of recent frame RMS; exposes a low percentile as "room noise". */
    private class NoiseFloor(private val size: Int) {
        private val values = FloatArray(size)
        private var count = 0
        private var next = 0
        private val sorted = FloatArray(size)

        /** Enough frames seen (a sixth of the window) for the VAD to fire. */
        val ready: Boolean get() = count >= size / 6

        fun add(rms: Float) {
            values[next] = rms
            next = (next + 1) % size
            if (count < size) count++
        }

        /** The 15th percentile of recent frame RMS. */
        fun level(): Float {
            if (count == 0) return 0f
            System.arraycopy(values, 0, sorted, 0, count)
            java.util.Arrays.sort(sorted, 0, count)
            // The index is 15% of the filled count, rounded down. With a full 150-frame window it
            // is sorted[22]; with 25 frames it is sorted[3].
            return sorted[count * 15 / 100]
        }
    }

    private companion object {
        const val SR = 44100
        /**
         * 44100 x 0.02 = 882.
         */
        const val FRAME = 882                        // 20 ms at SR
        const val FRAMES_PER_SECOND = 50

        const val FLOOR_WINDOW_FRAMES = 150          // ~3 s percentile noise-floor window
        const val STRICT_AFTER_CUT_MS = 6_000L       // how long the stricter trigger lasts after a forced cut
        const val MIN_FLOOR_RMS = 60f                // lower clamp on the noise floor
        const val START_RMS = 450f                   // lowest start threshold
        const val STOP_RMS = 300f                    // lowest silence threshold while recording
        const val MIN_SPEECH_FRAMES = 12             // ~0.24 s minimum phrase after the pre-roll
        const val PRE_ROLL_FRAMES = 15               // capture ~0.3 s before trigger
        const val END_SILENCE_FRAMES = 35            // ~0.7 s of quiet ends a phrase
        const val END_SILENCE_LONG_FRAMES = 75       // ~1.5 s for maxSeconds > 15
        const val BABY_OUCH_OFFSET = 2               // poke pitch offset in baby mode
        const val DEEP_OUCH_OFFSET = -1              // poke pitch offset otherwise
    }
}
