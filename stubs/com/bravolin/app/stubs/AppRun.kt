// The launcher: starts BravoLin under Robolectric with the phone's stand-ins, a WAV at the mic.
//   mvn -q test -Dtest=AppRun -Dmic=voice.wav -Dspeaker=played.wav
// Prints each state word as the screen shows it, then writes all the speaker played to -Dspeaker.
package com.bravolin.app.stubs

import android.Manifest
import android.os.Looper
import com.bravolin.app.Dsp
import com.bravolin.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class, RealTimeClock::class])
class AppRun {
    private val format = AudioFormat(Mic.SR.toFloat(), 16, 1, true, false)

    @Test
    fun run() {
        val wav = File(System.getProperty("mic") ?: error("name the mic's WAV with -Dmic=voice.wav"))
        val out = File(System.getProperty("speaker") ?: "played.wav")
        val voice = read(wav)
        Mic(voice).install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = controller.get().stateWord
        var shown = ""
        // The WAV's length and a few seconds more, and never in the middle of a reply.
        val end = System.nanoTime() + voice.size * 1_000_000_000L / Mic.SR + 3_000_000_000L
        while (System.nanoTime() < end || shown == "processing" || shown == "talking") {
            shadowOf(Looper.getMainLooper()).idle()
            if (screen.text.toString() != shown) {
                shown = screen.text.toString()
                println("state: $shown")
            }
            Thread.sleep(5)
        }
        controller.pause().stop().destroy()
        Mic.uninstall()
        val played = Dsp.concat(Speaker.clips)
        write(out, played)
        println("played ${"%.2f".format(played.size / Mic.SR.toDouble())} s into $out")
    }

    private fun read(file: File): ShortArray {
        val input = AudioSystem.getAudioInputStream(file)
        val f = input.format
        require(f.sampleRate == format.sampleRate && f.channels == 1 && f.sampleSizeInBits == 16) {
            "$file must be 44.1 kHz mono 16-bit, not $f"
        }
        val bytes = AudioSystem.getAudioInputStream(format, input).readAllBytes()
        val samples = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
        return samples
    }

    private fun write(file: File, pcm: ShortArray) {
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(pcm)
        val stream = AudioInputStream(ByteArrayInputStream(bytes.array()), format, pcm.size.toLong())
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file)
    }
}
