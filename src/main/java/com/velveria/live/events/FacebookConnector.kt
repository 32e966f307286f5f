/*
 * Streams a Facebook live video's comments as server-sent events and turns each data line into a
 * CHAT event. run checks the target and token, then opens a blocking OkHttp call on the IO
 * dispatcher. It reports connected once the response succeeds and reads lines until the body ends.
 * It then throws, so a closed stream surfaces as an error to the caller.
 */
package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Facebook — Graph API Live Video Comments (streaming, membutuhkan access
 * token). Mendengarkan komentar saja.
 */
class FacebookConnector(hub: EventHub) : Connector(Platform.FACEBOOK, hub) {
    override suspend fun run() {
        // For "…/videos/12345/", the text after "/videos/" is "12345/", and trimming the slash
        // gives "12345". A bare ID passes through unchanged.
        val videoId = config.target.trim().substringAfterLast("/videos/").trimEnd('/')
        if (videoId.isBlank() || config.apiKey.isBlank()) {
            throw IllegalArgumentException("Isi ID live video & access token")
        }
        // %7B and %7D are encoded braces, which request from{name,id} and message.
        val url = "https://streaming-graph.facebook.com/$videoId/live_comments" +
            "?access_token=${config.apiKey}&comment_rate=one_hundred_per_second" +
            "&fields=from%7Bname,id%7D,message"

        // execute blocks the thread, so it runs on Dispatchers.IO.
        withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url(url).build()).execute().use { res ->
                if (!res.isSuccessful) throw IllegalStateException("Facebook menolak (${res.code})")
                connected("Live $videoId")
                val source = res.body?.source() ?: throw IllegalStateException("Tidak ada data")
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue
                    val element = runCatching {
                        json.parseToJsonElement(line.removePrefix("data:").trim())
                    }.getOrNull() ?: continue
                    val from = obj(element, "from")
                    val name = str(from, "name") ?: "Facebook user"
                    emit(
                        LiveEvent(
                            EventType.CHAT,
                            platform,
                            user = str(from, "id") ?: name,
                            nickname = name,
                            comment = str(element, "message") ?: ""
                        )
                    )
                }
            }
        }
        // This is reached only after readUtf8Line returns null, meaning the server closed the
        // stream.
        throw IllegalStateException("Stream komentar berakhir")
    }
}
