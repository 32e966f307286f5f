package com.velveria.live.engine

import com.velveria.live.events.http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Klien TTS neural lewat endpoint /api/tts di backend.
 */
object NeuralTts {
    /**
     * Meminta audio hasil sintesis suara dari backend.
     * URL ws:// atau wss:// diubah ke http:// atau https://.
     *
     * @param backendUrl URL server
     * @param token token autentikasi (Bearer)
     * @param text teks yang diucapkan
     * @param voice nama voice
     * @param rate kecepatan baca
     * @return bytes audio, atau exception kalau gagal
     */
    suspend fun synthesize(
        backendUrl: String,
        token: String,
        text: String,
        voice: String,
        rate: Float
    ): ByteArray = withContext(Dispatchers.IO) {
        // Convert ws:// -> http:// atau wss:// -> https://
        if (backendUrl.isBlank()) throw IllegalArgumentException("Server Velveria belum diisi")
        val httpBase = backendUrl.trim().trimEnd('/')
            .replaceFirst("wss://", "https://")
            .replaceFirst("ws://", "http://")

        // Body: {"text":...,"voice":...,"rate":...}
        val jsonBody = buildString {
            append("{\"text\":")
            // JsonPrimitive prints as a quoted, escaped JSON string, so quotes or newlines in the
            // text keep the body valid.
            append(JsonPrimitive(text))
            append(",\"voice\":")
            append(JsonPrimitive(voice))
            append(",\"rate\":$rate}")
        }

        // Permintaan POST dengan Bearer token auth
        val request = Request.Builder()
            .url("$httpBase/api/tts")
            .header("Authorization", "Bearer $token")
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .build()

        // Eksekusi permintaan dan ambil bytes hasilnya
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status throws with its code.
                throw IllegalStateException("TTS server ${response.code}")
            }
            val bytes = response.body!!.bytes()
            // An empty body also throws, so callers never get zero-length audio.
            if (bytes.isEmpty()) throw IllegalStateException("Audio kosong")

            bytes
        }
    }
}
