/*
 * Measures the RMS level of 16-bit little-endian PCM in dBFS, returning -90 for empty input or
 * pure silence.
 */
package com.velveria.live.stream

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Level audio dBFS dari buffer PCM int16 LE.
 */
fun pcmDb(buf: ByteArray, len: Int = buf.size): Float {
    val n = len / 2
    if (n == 0) return -90f
    var sum = 0.0
    var i = 0
    while (i < n) {
        // The low byte is masked to unsigned and the high byte keeps its sign. An odd trailing
        // byte is ignored.
        val s = (buf[i * 2].toInt() and 0xFF) or (buf[i * 2 + 1].toInt() shl 8)
        sum += s.toShort().toDouble().let { it * it }
        i++
    }
    val rms = sqrt(sum / n) / 32768.0
    return if (rms > 0) (20 * log10(rms)).toFloat() else -90f
}
