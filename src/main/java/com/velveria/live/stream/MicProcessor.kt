package com.velveria.live.stream

import com.pedro.encoder.input.audio.CustomAudioEffect
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * Microphone pipeline for livestream:
 *  - tracks a level meter + speaking indicator (VAD)
 *  - raises quiet speech with a slow automatic gain (limiter-safe, never amplifies near-silence)
 */
class MicProcessor(
    private val autoBoost: () -> Boolean,
    private val onTalking: (Boolean) -> Unit,
    private val onLevel: (Float) -> Unit,
) : CustomAudioEffect() {

    private var gain = 1f
    private var talking = false
    private var lastVoice = 0L
    private var lastLevel = 0L

    override fun process(pcmBuffer: ByteArray): ByteArray {
        val db = pcmDb(pcmBuffer)
        val now = System.currentTimeMillis()
        if (db > -40f) lastVoice = now
        // The speaking flag stays on for 700 ms after the last frame above -40 dB, so short pauses
        // between words do not toggle onTalking.
        val voice = now - lastVoice < 700

        if (voice != talking) {
            talking = voice
            onTalking(voice)
        }

        if (autoBoost() && db > -55f) {
            // Lift weak speech to ~-18 dBFS, capped so noise floor isn't blown up.
            val targetDb = -18f
            // Example: a level of -30 dB needs 10^(12/20) ≈ 3.98. A level of -50 dB needs about
            // 39.8, which is capped to 4. Frames at or below -55 dB never change the gain.
            val need = 10.0.pow(((targetDb - db) / 20f).toDouble()).toFloat().coerceIn(1f, 4f)
            // Drop gain quickly, raise it slowly to avoid pumping.
            gain = if (need < gain) gain * 0.7f + need * 0.3f else gain * 0.97f + need * 0.03f
        } else if (!autoBoost()) {
            // With boost on and the frame at or below -55 dB, the gain is held rather than reset.
            gain = 1f
        }

        if (gain > 1.01f) {
            // Apply gain on 16-bit little-endian PCM in place, soft-clip above ~0.85 to avoid harsh distortion.
            var i = 0
            val n = pcmBuffer.size / 2
            while (i < n) {
                // The high byte stays signed, so shl 8 keeps the sample's sign. The low byte is
                // masked to 0..255.
                var s = ((pcmBuffer[i * 2 + 1].toInt() shl 8) or (pcmBuffer[i * 2].toInt() and 0xff)).toShort()
                var f = s.toFloat() * gain
                val ceil = 27850f
                // Example: gain 2 turns 20000 into 40000, which soft-clips to 27850 + 12150 × 0.15
                // ≈ 29672.
                if (f > ceil) f = ceil + (f - ceil) * 0.15f
                else if (f < -ceil) f = -ceil + (f + ceil) * 0.15f
                val out = f.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                pcmBuffer[i * 2] = (out and 0xff).toByte()
                pcmBuffer[i * 2 + 1] = ((out shr 8) and 0xff).toByte()
                i++
            }
        }

        if (now - lastLevel > 200) {
            lastLevel = now
            // The reported level includes the applied gain. For example, -30 dB with gain 2
            // reports about -24 dB. Calls are throttled to one per 200 ms.
            onLevel(max(-90f, db + 20f * log10(gain.toDouble()).toFloat()))
        }
        return pcmBuffer
    }
}
