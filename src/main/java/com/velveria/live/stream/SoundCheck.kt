package com.velveria.live.stream

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Measures ambient noise then speaking level, and returns plain-language advice. */
object SoundCheck {

    data class Result(
        val noiseDb: Float,        // room noise (dB, negative; closer to 0 = louder/noisier)
        val voiceDb: Float,        // speaking level
        val advice: List<String>,
    )

    /**
     * @param onPhase called with a human instruction while sampling ("Diam…" / "Bicara…").
     */
    suspend fun run(onPhase: (String) -> Unit): Result = withContext(Dispatchers.IO) {
        val sampleRate = 44100
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBuf.coerceAtLeast(4096))
        /**
         * error throws IllegalStateException, carrying a message meant for the user.
         */
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            error("Mikrofon tidak bisa dibuka (dipakai aplikasi lain?)")
        }
        val buf = ByteArray(minBuf.coerceAtLeast(4096))
        try {
            rec.startRecording()
            onPhase("Diam sebentar… mengukur bising ruangan")
            // Noise is measured before speech, and the prompts are shown in that same order.
            val noise = measure(rec, buf, 2000)
            onPhase("Sekarang bicara seperti saat live…")
            val voice = measure(rec, buf, 3000)

            val advice = buildList {
                when {
                    voice < -45f -> add("Suara terlalu pelan — dekatkan mic, atau nyalakan Penguat mic otomatis")
                    voice > -8f -> add("Suara terlalu keras — kecilkan Volume mic agar tidak pecah")
                    else -> add("Level suara pas untuk live")
                }
                if (noise > -45f) add("Ruangan bising (${"%.0f".format(noise)} dB) — nyalakan Peredam bising, atau pakai earphone")
                // Example: noise at -50 dB and voice at -38 dB leave a 12 dB gap, which triggers
                // this advice.
                if (voice - noise < 15f) add("Suara hampir tertutup bising — cari tempat lebih tenang")
            }
            Result(noise, voice, advice)
        } finally {
            // In finally, so the recorder is released even when starting, measuring or onPhase
            // throws.
            runCatching { rec.stop() }; rec.release()
        }
    }

    /** Returns the 75th-percentile level (dBFS) of the reads over [ms], or -90 if nothing was read. */
    private fun measure(rec: AudioRecord, buf: ByteArray, ms: Long): Float {
        val levels = ArrayList<Float>()
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            val n = rec.read(buf, 0, buf.size)
            // Only the n bytes actually read are measured. Error codes and empty reads are
            // skipped.
            if (n > 0) levels += pcmDb(buf, n)
        }
        if (levels.isEmpty()) return -90f
        val sorted = levels.sorted()
        // Example: with 20 reads this takes index 15 of the sorted list. Favouring the louder
        // reads keeps pauses from dragging the level down.
        return sorted[sorted.size * 3 / 4]
    }
}
