package com.bravolin.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/** Plain 16-bit mono PCM helpers used by the voice engine. */
object Dsp {

    /** Root mean square in 16-bit sample units. */
    fun rms(pcm: ShortArray): Float = rms(pcm, 0, pcm.size)

    private fun rms(pcm: ShortArray, from: Int, to: Int): Float {
        if (to <= from) return 0f
        var sum = 0.0
        for (i in from until to) sum += pcm[i].toDouble() * pcm[i]
        return sqrt(sum / (to - from)).toFloat()
    }

    /** Meter level 0..1 on a 60 dB scale: 0 for silence, 1 at full scale. */
    fun level(rms: Float): Float {
        if (rms <= 0f) return 0f
        val db = 20 * log10(rms / 32768f)
        return ((db + 60f) / 60f).coerceIn(0f, 1f)
    }

    /** The level of each block of [frame] samples, the last part-block included. */
    fun envelope(pcm: ShortArray, frame: Int): FloatArray =
        FloatArray((pcm.size + frame - 1) / frame) { level(rms(pcm, it * frame, minOf(pcm.size, (it + 1) * frame))) }

    /**
     * Multiplies the pitch by [factor] and keeps the duration: a WSOLA time-stretch
     * by factor, then resampling by factor back to the original length.
     */
    fun pitchShift(pcm: ShortArray, sr: Int, factor: Float): ShortArray {
        if (pcm.isEmpty() || abs(factor - 1f) < 1e-4f) return pcm.copyOf()
        val stretched = stretch(pcm, sr, factor)
        return ShortArray(pcm.size) {
            val p = it * factor
            val i = p.toInt()
            val a = stretched.getOrElse(i) { 0f }
            val b = stretched.getOrElse(i + 1) { 0f }
            (a + (b - a) * (p - i)).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    /** Waveform-similarity overlap-add: the output is [factor] times as long at the same pitch. */
    private fun stretch(pcm: ShortArray, sr: Int, factor: Float): FloatArray {
        val win = sr / 25                       // 40 ms windows
        val hop = win / 2
        val tolerance = sr / 200                // 5 ms alignment search
        val window = FloatArray(win) { (0.5 - 0.5 * cos(2 * PI * it / win)).toFloat() }
        val outLen = (pcm.size * factor).toInt() + 1
        val out = FloatArray(outLen + win)
        val weight = FloatArray(outLen + win)
        fun at(i: Int) = if (i in pcm.indices) pcm[i].toFloat() else 0f
        var prev = 0
        var k = 0
        while (k * hop < outLen) {
            val nominal = (k * hop / factor).toInt()
            var best = nominal
            if (k > 0) {
                // The start whose window best continues what the previous window was followed by.
                val natural = prev + hop
                var bestScore = Double.NEGATIVE_INFINITY
                for (x in maxOf(0, nominal - tolerance)..nominal + tolerance) {
                    var score = 0.0
                    for (j in 0 until win step 4) score += at(x + j) * at(natural + j)
                    if (score > bestScore) { bestScore = score; best = x }
                }
            }
            val o = k * hop
            for (j in 0 until win) {
                out[o + j] += at(best + j) * window[j]
                weight[o + j] += window[j]
            }
            prev = best
            k++
        }
        for (i in 0 until outLen) if (weight[i] > 1e-3f) out[i] /= weight[i]
        return out.copyOf(outLen)
    }

    /** Scales in place so the peak sits near full scale. Silence stays silence. */
    fun normalize(pcm: ShortArray) {
        var peak = 0
        for (s in pcm) peak = maxOf(peak, abs(s.toInt()))
        if (peak == 0) return
        val gain = 0.9f * 32767f / peak
        for (i in pcm.indices) pcm[i] = (pcm[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
    }

    /** Linear fade-in over the first [n] samples and fade-out over the last [n], in place. */
    fun fadeEdges(pcm: ShortArray, n: Int) {
        val m = minOf(n, pcm.size / 2)
        for (i in 0 until m) {
            val g = i.toFloat() / m
            pcm[i] = (pcm[i] * g).toInt().toShort()
            pcm[pcm.size - 1 - i] = (pcm[pcm.size - 1 - i] * g).toInt().toShort()
        }
    }

    fun concat(parts: List<ShortArray>): ShortArray {
        val out = ShortArray(parts.sumOf { it.size })
        var pos = 0
        for (p in parts) { p.copyInto(out, pos); pos += p.size }
        return out
    }

    /** A 300 ms low tone that dies away, for a poke with no sample. */
    fun thud(sr: Int): ShortArray = ShortArray(sr * 3 / 10) {
        val t = it.toDouble() / sr
        (24000 * exp(-t * 15) * sin(2 * PI * 110 * t)).toInt().toShort()
    }
}
