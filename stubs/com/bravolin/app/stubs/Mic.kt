// Stand-in for the phone's microphone, which Robolectric lacks: hands out the given
// 44.1 kHz mono samples at the pace of real time, then silence. What is said while
// nobody reads (the app stops its recorder while it talks) is lost, as on a phone.
package com.bravolin.app.stubs

import android.os.SystemClock
import org.robolectric.shadows.ShadowAudioRecord

class Mic(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    private var startNs = 0L
    private var pos = 0L

    /** Makes every AudioRecord read from this mic. */
    fun install() = ShadowAudioRecord.setSourceProvider { this }

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        if (startNs == 0L) startNs = System.nanoTime()
        pos = maxOf(pos, (System.nanoTime() - startNs) * SR / 1_000_000_000L - sizeInShorts)
        val dueNs = startNs + (pos + sizeInShorts) * 1_000_000_000L / SR
        val waitMs = (dueNs - System.nanoTime()) / 1_000_000L
        if (waitMs > 0) SystemClock.sleep(waitMs)
        for (i in 0 until sizeInShorts) {
            val p = pos + i
            audioData[offsetInShorts + i] = if (p < samples.size) samples[p.toInt()] else 0
        }
        pos += sizeInShorts
        return sizeInShorts
    }

    companion object {
        const val SR = 44100

        fun uninstall() = ShadowAudioRecord.clearSource()
    }
}
