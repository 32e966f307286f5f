/*
 * Polls a YouTube video's live chat and turns its text messages, paid messages or stickers, and
 * membership items into LiveEvents. run resolves the target to a video ID, then scrapes the API
 * key, client version and first continuation token from the popout chat page before reporting
 * connected. It then loops: post the token, parse the actions, take the next token and wait the
 * suggested timeout. Each response's token feeds the next request, so polls run strictly one after
 * another. A missing key, token or continuation block throws, which ends run.
 */
package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.coroutineContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** YouTube Live via InnerTube get_live_chat. */
class YouTubeConnector(hub: EventHub) : Connector(Platform.YOUTUBE, hub) {

    override suspend fun run() {
        val target = config.target.trim()
        val videoId = resolveVideoId(target)
        val page = httpGet("https://www.youtube.com/live_chat?is_popout=1&v=$videoId")
        val apiKey = Regex("\"INNERTUBE_API_KEY\":\"([^\"]+)\"").find(page)?.groupValues?.get(1)
            ?: error("Live chat tidak tersedia")
        // When the page has no clientVersion, a fixed fallback string is sent instead of failing.
        val clientVersion = Regex("\"clientVersion\":\"([^\"]+)\"").find(page)?.groupValues?.get(1) ?: "2.20241101.00.00"
        var continuation = Regex("\"continuation\":\"([^\"]+)\"").find(page)?.groupValues?.get(1)
            ?: error("Live chat mati atau live sudah selesai")
        connected("Video $videoId")

        // Actions from the first poll are skipped.
        var skipActions = true
        while (coroutineContext.isActive) {
            val body = """{"context":{"client":{"clientName":"WEB","clientVersion":"$clientVersion"}},"continuation":"$continuation"}"""
            val req = Request.Builder()
                .url("https://www.youtube.com/youtubei/v1/live_chat/get_live_chat?key=$apiKey&prettyPrint=false")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Safari/537.36")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // An empty or non-JSON body makes parseToJsonElement throw, ending run.
            val text = http.newCall(req).execute().use { it.body?.string() ?: "" }
            val root = json.parseToJsonElement(text)
            val liveChat = root.obj("continuationContents")?.obj("liveChatContinuation") ?: error("Live chat berakhir")
            // With the flag cleared after the first wait, only actions from later responses reach
            // parseAction.
            if (!skipActions) liveChat.arr("actions")?.forEach { parseAction(it) }
            val cont = liveChat.arr("continuations")?.firstOrNull()
            // The continuation kinds are tried in this order, and whichever exists supplies both
            // the next token and timeoutMs.
            val data = cont.obj("invalidationContinuationData")
                ?: cont.obj("timedContinuationData")
                ?: cont.obj("reloadContinuationData")
                ?: error("Live chat berakhir")
            continuation = data.str("continuation") ?: error("Live chat berakhir")
            val timeout = data.str("timeoutMs")?.toLongOrNull() ?: 3000L
            // For example, timeoutMs 10000 is clamped to 8000 and 500 to 1000, while a missing or
            // non-numeric value gives 3000.
            delay(timeout.coerceIn(1000, 8000))
            skipActions = false
        }
    }

    private fun resolveVideoId(t: String): String {
        // This matches watch URLs (v=), short links and /live/ paths, taking the 11 characters
        // after the marker, so youtu.be/abcdefghijk yields abcdefghijk.
        Regex("(?:v=|youtu\\.be/|/live/)([A-Za-z0-9_-]{11})").find(t)?.let { return it.groupValues[1] }
        if (Regex("^[A-Za-z0-9_-]{11}$").matches(t)) return t
        if (t.isBlank()) throw IllegalArgumentException("Isi @channel atau link live")
        val live = httpGet("https://www.youtube.com/@${t.substringAfterLast("youtube.com/").removePrefix("@").trimEnd('/')}/live")
        // Only the first videoId on that page is considered, and it is returned only if the page
        // also carries a live flag.
        Regex("\"videoId\":\"([A-Za-z0-9_-]{11})\"").find(live)?.groupValues?.get(1)?.let { id ->
            if (live.contains("\"isLive\":true") || live.contains("isLiveNow\":true")) return id
        }
        error("Channel belum live")
    }

    private fun JsonElement?.runsText(): String {
        val runs = this.arr("runs")
        // Runs are concatenated, and any run without text, emoji included, adds an empty string.
        return if (runs != null) runs.joinToString("") { it.str("text") ?: it.obj("emoji")?.obj("image")?.let { "" } ?: "" }
        else this.str("simpleText") ?: ""
    }

    private fun parseAction(a: JsonElement) {
        // Any action other than addChatItemAction returns without emitting.
        val item = a.obj("addChatItemAction")?.obj("item") ?: return
        item.obj("liveChatTextMessageRenderer")?.let { r ->
            val name = r.obj("authorName").str("simpleText") ?: ""
            // The channel ID is the user key, falling back to the display name when it is absent.
            emit(LiveEvent(EventType.CHAT, platform, r.str("authorExternalChannelId") ?: name, name, comment = r.obj("message").runsText()))
        }
        (item.obj("liveChatPaidMessageRenderer") ?: item.obj("liveChatPaidStickerRenderer"))?.let { r ->
            val name = r.obj("authorName").str("simpleText") ?: ""
            val amount = r.obj("purchaseAmountText").str("simpleText") ?: ""
            emit(LiveEvent(EventType.GIFT, platform, name, name, gift = "Super Chat $amount",
                coins = amount.filter { it.isDigit() }.toLongOrNull() ?: 0, comment = r.obj("message").runsText()))
        }
        item.obj("liveChatMembershipItemRenderer")?.let { r ->
            val name = r.obj("authorName").str("simpleText") ?: ""
            // The display name fills both user fields, and the header subtext becomes the comment.
            emit(LiveEvent(EventType.MEMBER, platform, name, name, comment = r.obj("headerSubtext").runsText()))
        }
    }
}
