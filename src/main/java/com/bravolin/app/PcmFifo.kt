package com.bravolin.app

/** Thread-safe first-in first-out queue of 16-bit samples, holding at most [capacity]. */
class PcmFifo(capacity: Int) {
    private val ring = ShortArray(capacity)
    private var head = 0                       // index of the oldest sample
    private var size = 0

    /** Appends what fits; the rest is dropped. */
    @Synchronized
    fun write(pcm: ShortArray) {
        val n = minOf(pcm.size, ring.size - size)
        for (i in 0 until n) ring[(head + size + i) % ring.size] = pcm[i]
        size += n
    }

    /** Moves up to dst.size of the oldest samples into dst from index 0; returns how many. */
    @Synchronized
    fun read(dst: ShortArray): Int {
        val n = minOf(dst.size, size)
        for (i in 0 until n) dst[i] = ring[(head + i) % ring.size]
        head = (head + n) % ring.size
        size -= n
        return n
    }
}
