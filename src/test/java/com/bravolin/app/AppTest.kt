package com.bravolin.app

import android.Manifest
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import com.bravolin.app.stubs.Mic
import com.bravolin.app.stubs.RealTimeClock
import com.bravolin.app.stubs.Speaker
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

/** MainActivity started as a user starts it, with the mic, speaker and clock stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class, RealTimeClock::class])
abstract class AppTest {
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    /** Every state word the screen showed, in order. */
    val states = ArrayList<String>()
    val clips: List<ShortArray> get() = synchronized(Speaker.clips) { Speaker.clips.toList() }

    @Before
    fun clearSpeaker() = Speaker.clips.clear()

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        Mic.uninstall()
    }

    /** Starts the app with [sound] at its mic, the mic permission granted or not. */
    fun launch(sound: ShortArray, grant: Boolean = true) {
        Mic(sound).install()
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity.stateWord.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { states.add(s.toString()) }
        })
        controller!!.start().postCreate(null).resume().visible()
    }

    /** Runs the main looper until [done] or [seconds] pass; returns done(). */
    fun waitFor(seconds: Double, done: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    companion object {
        const val SR = 44100
        private val random = Random(7)

        /** Background hiss of the given RMS. */
        fun noise(seconds: Double, rms: Double = 0.0) =
            ShortArray((seconds * SR).toInt()) { (random.nextGaussian() * rms).toInt().toShort() }

        /** A sine tone; [syllables] breaks it into 200 ms bursts with 60 ms gaps, as speech. */
        fun tone(hz: Double, seconds: Double, amplitude: Double = 8000.0, syllables: Boolean = false) =
            ShortArray((seconds * SR).toInt()) {
                if (syllables && it % (SR * 26 / 100) >= SR / 5) 0
                else (amplitude * sin(2 * PI * hz * it / SR)).toInt().toShort()
            }

        fun mix(a: ShortArray, b: ShortArray) = ShortArray(a.size) { (a[it] + b.getOrElse(it) { 0 }).toShort() }

        /** Fundamental frequency of the middle of [pcm]: the first autocorrelation peak past its first dip. */
        fun pitch(pcm: ShortArray): Double {
            val from = pcm.size / 8
            val n = minOf(pcm.size / 2, 8192)
            val score = DoubleArray(902) { lag -> (from until from + n).sumOf { pcm[it].toDouble() * pcm.getOrElse(it + lag) { 0 } } }
            val dip = (1..900).first { score[it] < 0 }
            val best = (dip..900).maxOf { score[it] }
            val lag = (dip..900).first { score[it] >= 0.9 * best && score[it] >= score[it + 1] }
            return SR.toDouble() / lag
        }
    }
}
