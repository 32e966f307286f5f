package com.velveria.live.stream

import com.velveria.live.events.http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.random.Random

object UploadTest {
    data class Result(val kbps: Long, val recommendedPerDestKbps: Int)

    private const val CLOUDFLARE = "https://speed.cloudflare.com/__up"

    /** Upload test against the backend route; falls back to Cloudflare if that fails. */
    suspend fun run(backendUrl: String, destinations: Int): Result = withContext(Dispatchers.IO) {
        // WebSocket schemes are mapped to HTTP(S) so a socket base URL still reaches the speedtest
        // route.
        val backend = if (backendUrl.isBlank()) "" else backendUrl.trim().trimEnd('/')
            .replaceFirst("wss://", "https://").replaceFirst("ws://", "http://") + "/api/speedtest"
        val url = if (backend.isNotBlank()) backend else CLOUDFLARE
        runCatching { measure(url, destinations) }.getOrElse {
            // Cloudflare was already the first target, so its own error is rethrown instead of
            // being tried twice.
            if (url == CLOUDFLARE) throw it
            measure(CLOUDFLARE, destinations)
        }
    }

    private fun measure(url: String, destinations: Int): Result {
        val size = 3 * 1024 * 1024
        val payload = Random.nextBytes(size) // non-compressible data
        runCatching { // small warm-up request before the timed upload; failures are ignored
            http.newCall(Request.Builder().url(url).post(ByteArray(1024).toRequestBody()).build())
                .execute().close()
        }
        val start = System.nanoTime()
        val resp = http.newCall(
            Request.Builder().url(url).post(payload.toRequestBody("application/octet-stream".toMediaType())).build()
        ).execute()
        resp.use { if (!it.isSuccessful) throw IllegalStateException("Uji upload gagal (${it.code})") }
        val seconds = (System.nanoTime() - start) / 1e9
        // 3 MiB is 25,165,824 bits, or about 25,166 kilobits; an upload taking 2.0 s gives 12,582
        // kbps.
        val kbps = ((size * 8) / 1000.0 / seconds).toLong()
        // Keep 60% of the measured rate, split across destinations, clamped and rounded down to 100 kbps.
        val rec = ((kbps * 0.6 / destinations.coerceAtLeast(1)).toInt()).coerceIn(500, 8000)
        // For example, 12,582 kbps over 2 destinations gives 3,774, which is stored as 3,700.
        return Result(kbps, (rec / 100) * 100)
    }
}
