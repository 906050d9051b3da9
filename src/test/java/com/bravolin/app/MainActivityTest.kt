/*
 * Drives MainActivity end to end through AppTest: it puts a synthetic sound at the mic and sets
 * the sliders and switch as a user would. It then waits on the real clock and checks the sequence
 * of state words and the clips the speaker played.
 */
package com.bravolin.app

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun startsListeningWithItsControls() {
        launch(noise(3.0))
        assertTrue(waitFor(2.0) { states.lastOrNull() == "listening" })
        assertEquals(R.drawable.ic_launcher_fg, shadowOf(activity.character.drawable).createdFromResId)
        assertEquals(100, activity.meter.max)
        // The defaults are read through the slider offsets: -4 semitones sits at -4 + 12, and a 10
        // s limit at 10 - 5.
        assertEquals(-4 + 12, activity.pitch.progress)
        assertEquals(10 - 5, activity.length.progress)
    }

    @Test
    fun refusedMicrophoneIsShown() {
        launch(noise(1.0), grant = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("no microphone", activity.stateWord.text.toString())
    }

    @Test
    fun talksBackAPhraseAtTheChosenPitchAndIgnoresPokesWhileTalking() {
        launch(noise(1.0) + tone(220.0, 1.0, syllables = true) + noise(3.0))
        // Progress 24 is +12 semitones, an octave, so the 220 Hz phrase should play back at 440
        // Hz.
        activity.pitch.progress = 12 + 12
        assertTrue(waitFor(4.0) { states.lastOrNull() == "talking" })
        activity.character.performClick()
        assertTrue(waitFor(4.0) { states.lastOrNull() == "listening" })
        assertEquals(listOf("listening", "hearing", "processing", "talking", "listening"), states)
        assertEquals(1, clips.size)
        assertTrue(clips[0].size / SR.toDouble() in 1.0..1.5)
        assertEquals(440.0, pitch(clips[0]), 440.0 * 0.03)
    }

    @Test
    fun dropsABlipShorterThanAPhrase() {
        // A 0.1 s tone is heard but is too short to keep: no processing and no clip.
        launch(noise(1.0) + tone(220.0, 0.1) + noise(2.0))
        assertTrue(waitFor(3.0) { "hearing" in states && states.last() == "listening" })
        waitFor(0.3)
        assertEquals(listOf("listening", "hearing", "listening"), states)
        assertTrue(clips.isEmpty())
    }

    @Test
    fun cutsAtTheMaxLengthThenTriggersStricterForAWhile() {
        val hiss = noise(19.5, rms = 200.0)
        val quiet = tone(220.0, 1.0, amplitude = 1000.0, syllables = true)
        val loud = tone(220.0, 6.5, syllables = true)
        launch(mix(hiss, noise(1.0) + quiet + noise(3.0) + loud + noise(5.0) + quiet))
        // Progress 0 sets the limit to 5 s, so the 6.5 s loud phrase is cut: 5 s of 50 blocks of
        // 882 samples, 20 ms each at 44100 Hz, is 220500 samples. The final quiet phrase, like the
        // first, must then give no clip.
        activity.length.progress = 0
        waitFor(19.5)
        assertEquals(2, clips.size)
        assertTrue(clips[0].size / SR.toDouble() in 1.0..1.5)
        assertEquals(5 * 50 * 882, clips[1].size)
    }

    @Test
    fun pokeIsHeardWhileTheMicIgnoresIt() {
        launch(noise(1.1) + tone(220.0, 0.3) + noise(2.0))
        assertTrue(waitFor(2.0) { states.lastOrNull() == "listening" })
        waitFor(0.9)
        // The only clip must be the 13230-sample thud, and the tone the mic gets around then must
        // never make it report hearing.
        activity.character.performClick()
        waitFor(2.5)
        assertEquals(1, clips.size)
        assertEquals(SR * 3 / 10, clips[0].size)
        assertFalse("hearing" in states)
    }

    @Test
    fun babySwitchPutsThePokeAboveTheVoice() {
        launch(noise(4.0))
        activity.pitch.progress = 12
        activity.character.performClick()
        assertTrue(waitFor(2.0) { clips.size == 1 })
        activity.baby.isChecked = true
        activity.character.performClick()
        assertTrue(waitFor(2.0) { clips.size == 2 })
        val thud = pitch(Dsp.thud(SR))
        assertTrue(pitch(clips[0]) < thud && pitch(clips[1]) > thud)
        // Baby mode must lift the poke by three semitones, a ratio of 2^(3/12) ≈ 1.19, above the
        // thud's own pitch; the plain poke at 0 semitones sits below it.
        assertEquals(Math.pow(2.0, 3 / 12.0), pitch(clips[1]) / pitch(clips[0]), 0.05)
    }
}
