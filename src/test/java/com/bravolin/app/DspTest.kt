/*
 * Checks two building blocks on their own: the pitch shift in Dsp and the bounded queue PcmFifo.
 */
package com.bravolin.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class DspTest {

    @Test
    fun pitchShiftAnOctaveUpDoublesTheFrequencyAndKeepsTheLength() {
        val a = AppTest.tone(440.0, 1.0)
        val shifted = Dsp.pitchShift(a, AppTest.SR, 2f)
        assertEquals(a.size, shifted.size)
        assertEquals(880.0, AppTest.pitch(shifted), 880 * 0.02)
    }

    @Test
    fun fifoKeepsOrderReadsInPartsAndDropsOverflow() {
        // With capacity 5, the second write fits only 4 and 5 and drops 6 and 7; 8 then wraps past
        // the ring's end; reading an empty queue leaves dst untouched.
        val fifo = PcmFifo(5)
        fifo.write(shortArrayOf(1, 2, 3))
        fifo.write(shortArrayOf(4, 5, 6, 7))
        val dst = ShortArray(3) { -1 }
        fifo.read(dst)
        assertArrayEquals(shortArrayOf(1, 2, 3), dst)
        fifo.write(shortArrayOf(8))
        dst.fill(-1)
        fifo.read(dst)
        assertArrayEquals(shortArrayOf(4, 5, 8), dst)
        dst.fill(-1)
        fifo.read(dst)
        assertArrayEquals(shortArrayOf(-1, -1, -1), dst)
    }
}
