/*
 * Connects to a TikTok live stream over a WebSocket, either through the configured backend or
 * directly to EulerStream, and turns each JSON frame into LiveEvent emissions. run derives the
 * username, stores it and a CompletableDeferred in fields, opens the socket, then suspends on a
 * deferred that is only ever completed exceptionally. Socket failures, closes and an end-of-live
 * control message each fail it with a FatalConnError, RetryLater or IllegalStateException, mostly
 * chosen by closeError. handle parses frames on the listener callbacks and keeps a streak map so
 * combo gifts are not counted twice.
 */
package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private fun JsonElement.isObj(): Boolean =
    this is JsonObject

// The helpers of JsonHelpers.kt in the call form that the TikTok and Facebook parsers use.
internal fun obj(e: JsonElement?, k: String): JsonObject? = e.obj(k)
internal fun arr(e: JsonElement?, k: String) = e.arr(k)
internal fun str(e: JsonElement?, k: String): String? = e.str(k)

/**
 * TikTok lewat server Velveria atau langsung ke ws.eulerstream.com; pesan JSON dari socket
 * dirakit menjadi event live.
 */
class TikTokConnector(hub: EventHub, private val backend: () -> Backend) : Connector(Platform.TIKTOK, hub) {

    private val json = Json { ignoreUnknownKeys = true }
    private var ws: WebSocket? = null
    // This is the same deferred that run awaits. handle fails it when a control message reports
    // that the live ended, which makes run throw.
    private var pending: CompletableDeferred<Unit>? = null
    // Username of the latest run, read by handle for its status and retry texts.
    private var liveUser = ""

    // Dedup combo gift: kunci user|groupId (atau nama gift) → (jumlah streak, waktu terakhir).
    private val streaks = HashMap<String, Pair<Int, Long>>()

    // Returns only by throwing: every end of the connection reaches the caller as the exception
    // that done was failed with.
    override suspend fun run() {
        val user = config.target.trim()
            .substringAfter("tiktok.com/").removePrefix("@").substringBefore('/')
        if (user.isBlank()) throw IllegalArgumentException("Isi @username TikTok yang sedang live")
        val server = backend()
        // A direct connection needs an API key, so with neither a configured backend nor a key
        // this fails before any socket is opened.
        if (!server.configured && config.apiKey.isBlank())
            throw FatalConnError("Server Velveria belum diisi — isi di Alat › Server (key TikTok tersimpan di server)")
        // Lewat server-mu (?uniqueId=) atau langsung ke EulerStream (?uniqueId=&apiKey=)
        val url = if (server.configured) server.ws("/tiktok", mapOf("uniqueId" to user))
                  else buildString {
                      append("wss://ws.eulerstream.com?uniqueId=")
                      append(java.net.URLEncoder.encode(user, "UTF-8"))
                      if (config.apiKey.isNotBlank()) {
                          append("&apiKey=")
                          append(java.net.URLEncoder.encode(config.apiKey, "UTF-8"))
                      }
                  }
        val done = CompletableDeferred<Unit>()
        // Stored before the socket opens so that the callbacks and handle see this run's user and
        // deferred.
        liveUser = user; pending = done
        // OkHttp invokes the listener callbacks itself, not on the coroutine suspended in run;
        // they reach run only through done.
        ws = http.newWebSocket(
            Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Safari/537.36")
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    setStatus(ConnState.CONNECTING, "Mencari live @$user…")
                }
                // runCatching swallows parse and handling errors, so a bad frame never closes the
                // socket or fails run. An error in the middle of a frame skips that frame's
                // remaining messages.
                override fun onMessage(webSocket: WebSocket, text: String) { runCatching { handle(json.parseToJsonElement(text)) } }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Any failure other than HTTP 401 becomes an IllegalStateException carrying
                    // the throwable's message.
                    val code = response?.code
                    // 401 = sesi akun habis — fatal, tidak diulang.
                    done.completeExceptionally(
                        if (code == 401) FatalConnError("Sesi akun habis — login lagi di menu Profil")
                        else IllegalStateException(t.message ?: "Gagal tersambung"))
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close with a normal 1000 close. If onClosed follows,
                    // its second completeExceptionally does nothing, because a deferred completes
                    // only once.
                    webSocket.close(1000, null); done.completeExceptionally(closeError(code, reason, user))
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    done.completeExceptionally(closeError(code, reason, user))
                }
            })
        done.await()
    }

    // Maps a close code to the caller's reaction: FatalConnError where a retry cannot help,
    // RetryLater with a delay in milliseconds and sometimes a ConnState, and IllegalStateException
    // for unknown codes. For example, 4404 retries after 10 000 ms while the user is not live.
    private fun closeError(code: Int, reason: String, user: String): Exception = when (code) {
        4400 -> FatalConnError(reason.ifBlank { "Username TikTok tidak valid" })
        4401 -> FatalConnError("API key EulerStream di server tidak valid")
        4402 -> FatalConnError(reason.ifBlank { "Paket tidak aktif" })
        // Paket tanpa event TikTok: fatal, pesan dari server bila ada.
        4403 -> FatalConnError(reason.ifBlank { "Paket tidak termasuk event TikTok" })
        4404 -> RetryLater("@$user belum live — dicek lagi tiap 10 detik", 10_000L)
        4429 -> RetryLater("Terlalu banyak koneksi — mencoba lagi sebentar", 60_000L, ConnState.ERROR)
        4409 -> FatalConnError("Akun ini tersambung dari perangkat lain")
        // Penutupan sementara: sambung ulang cepat.
        4555, 4556, 4557, 4500 ->
            RetryLater("Koneksi diperbarui…", 3_000L, ConnState.CONNECTING)
        4005 -> RetryLater("Live @$user sudah selesai — menunggu live berikutnya", 15_000L)
        // 1011 is the standard WebSocket code for an unexpected server error and is retried like
        // the temporary closes above.
        1011, 4006 -> RetryLater("Koneksi diperbarui…", 3_000L, ConnState.CONNECTING)
        else -> IllegalStateException(reason.ifBlank { "TikTok menutup koneksi ($code)" })
    }

    override fun onStop() { ws?.close(1000, null); ws = null }

    // Tries the key names in order and returns the first element of the first array that is an
    // http URL. A non-primitive or non-http first element falls through to the next key; null
    // means no key matched.
    private fun firstUrl(img: JsonObject?): String? {
        if (img == null) return null
        for (k in listOf("url", "urlList", "url_list", "urls", "mUrls")) {
            val a = arr(img, k) ?: continue
            val u = runCatching { a.firstOrNull()?.jsonPrimitive?.content }.getOrNull()
            if (u != null && u.startsWith("http")) return u
        }
        return null
    }

    // Avatar HD hanya lewat server; tanpa server string kosong.
    private fun avatarHdOf(uniqueId: String): String {
        val b = backend()
        // Only ids of 2–24 letters, digits, dots or underscores get a path, and the id is
        // lowercased: 'Some_User' becomes /api/tiktok/avatar/some_user, which is passed to b.http.
        if (!b.configured || !uniqueId.matches(Regex("[a-zA-Z0-9._]{2,24}"))) return ""
        return b.http("/api/tiktok/avatar/${uniqueId.lowercase()}")
    }

    // Checks five picture objects in order. Unlike avatarHdOf, the server fallback neither checks
    // the id pattern nor lowercases the id; it only URL-encodes it.
    private fun avatarOf(u: JsonObject?, uniqueId: String): String {
        // Pakai URL avatar di pesan; bila kosong, path avatar di server (bila dikonfigurasi).
        return firstUrl(obj(u, "profilePicture")) ?: firstUrl(obj(u, "avatarThumb"))
            ?: firstUrl(obj(u, "profilePictureMedium")) ?: firstUrl(obj(u, "avatarMedium"))
            ?: firstUrl(obj(u, "avatarJpg"))
            ?: backend().let { b ->
                if (b.configured && uniqueId.isNotBlank())
                    b.http("/api/tiktok/avatar/${java.net.URLEncoder.encode(uniqueId, "UTF-8")}")
                else ""
            }
    }

    // Each frame holds a 'messages' array whose items carry a 'type' string and a 'data' object. A
    // frame without the array is ignored, and items lacking either field are skipped.
    private fun handle(root: JsonElement) {
        for (m in arr(root, "messages") ?: return) {
            val type = str(m, "type") ?: continue
            val data = obj(m, "data") ?: continue

            // workerInfo: worker masih mencari live.
            if (type == "workerInfo") {
                setStatus(ConnState.CONNECTING, "Mencari live @$liveUser…")
                continue
            }
            // Pesan lain berarti live sudah tersambung.
            if (status.value.state != ConnState.ON)
                connected("@$liveUser")

            // Info room: jumlah penonton dari user_count (kadang di dalam data.data).
            if (type == "roomInfo" || type.endsWith("RoomInfo")) {
                // Uses the nested data object when present, else the outer one. A missing or
                // non-numeric user_count emits nothing.
                val d = obj(data, "data") ?: data
                str(d, "user_count")?.toIntOrNull()?.let {
                    emit(LiveEvent(EventType.VIEWERS, Platform.TIKTOK, "", viewers = it))
                }
                continue
            }

            // The user may sit under data.user or data.common.user. uid falls back from uniqueId
            // to displayId to an empty string, and nickname falls back to uid.
            val userJson = obj(data, "user") ?: obj(obj(data, "common"), "user")
            val uid = str(userJson, "uniqueId")?.takeIf { it.isNotBlank() }
                ?: str(userJson, "displayId")?.takeIf { it.isNotBlank() }.orEmpty()
            val nickname = str(userJson, "nickname")?.takeIf { it.isNotBlank() } ?: uid
            // Counts as a follower if followStatus parses to a positive number or either
            // isFollowerOfAnchor field is the string 'true'.
            val isFollower = (str(obj(userJson, "followInfo"), "followStatus")?.toIntOrNull() ?: 0) > 0 ||
                str(obj(data, "userIdentity"), "isFollowerOfAnchor") == "true" ||
                str(data, "isFollowerOfAnchor") == "true"
            val avatar = avatarOf(userJson, uid)
            val avatarHd = avatarHdOf(uid)

            when {
                type.endsWith("ChatMessage") -> emit(LiveEvent(
                    EventType.CHAT, Platform.TIKTOK, uid, nickname, avatar,
                    comment = str(data, "comment").orEmpty(), isFollower = isFollower, avatarHd = avatarHd))

                type.endsWith("GiftMessage") -> {
                    val g = obj(data, "giftDetails") ?: obj(data, "gift")
                    val giftInfo = obj(data, "extendedGiftInfo")
                    val giftType = str(g, "giftType")?.toIntOrNull()
                        ?: str(data, "giftType")?.toIntOrNull() ?: 0
                    // Takes the first positive value among four fields, defaulting to 1. For
                    // example, a giftDetails diamondCount of '0' is skipped, so an
                    // extendedGiftInfo diamond_count of '5' gives 5.
                    val diamonds = listOf(
                        str(g, "diamondCount"), str(data, "diamondCount"),
                        str(giftInfo, "diamond_count"), str(giftInfo, "diamondCount"),
                    ).firstNotNullOfOrNull { it?.toLongOrNull()?.takeIf { d -> d > 0 } } ?: 1L
                    // repeatEnd 1/true atau tidak ada = combo selesai.
                    val repeatEnd = str(data, "repeatEnd")
                    val isEnd = repeatEnd == null || repeatEnd == "1" || repeatEnd == "true"
                    val giftName = str(g, "giftName") ?: str(g, "name") ?: str(data, "giftName") ?: "Gift"
                    val streakN = str(data, "repeatCount")?.toIntOrNull() ?: 1
                    // Combo (giftType 1): dikirim sekali saat mulai, lalu hanya selisihnya saat END.
                    var delta = streakN
                    // Worked example for key 'u|g': interim repeatCount 1 stores 1 and emits 1.
                    // Interim 5 only refreshes the time and emits nothing. End 8 removes the entry
                    // and emits 8 − 1 = 7, for a total of 8. An end with no stored entry emits all
                    // 8.
                    if (giftType == 1) {
                        val groupKey = (str(data, "groupId") ?: giftName)
                        val key = "$uid|$groupKey"
                        val now = System.currentTimeMillis()
                        // Entries idle for more than 60 s are pruned on every combo gift. A combo
                        // whose end arrives after that gap is treated as unseen, and its end emits
                        // the whole repeatCount.
                        streaks.entries.removeAll { now - it.value.second > 60_000L }
                        val seen = streaks[key]?.first ?: 0
                        if (!isEnd) {
                            // Keeps the first stored count and only updates the time, because the
                            // end message subtracts that count.
                            if (seen > 0) { streaks[key] = seen to now; continue }
                            streaks[key] = streakN to now; delta = streakN
                        } else {
                            streaks.remove(key); delta = streakN - seen
                            if (delta <= 0) continue // sudah terakumulasi lewat interim
                        }
                    }
                    // Non-combo gifts bypass the streak map and emit their repeatCount (default 1)
                    // on every message. coins carries the per-gift diamond value, not multiplied
                    // by count.
                    emit(LiveEvent(EventType.GIFT, Platform.TIKTOK, uid, nickname, avatar,
                        // Ikon gift dicari di beberapa bentuk pesan.
                        gift = giftName, count = delta, coins = diamonds,
                        giftImage = firstUrl(obj(g, "image")) ?: firstUrl(obj(g, "icon")) ?: firstUrl(obj(g, "giftImage"))
                            ?: str(obj(g, "giftImage"), "giftPictureUrl")
                            ?: firstUrl(obj(giftInfo, "image")) ?: firstUrl(obj(giftInfo, "icon")) ?: "",
                        isFollower = isFollower, avatarHd = avatarHd))
                }
                type.endsWith("LikeMessage") -> emit(LiveEvent(
                    EventType.LIKE, Platform.TIKTOK, uid, nickname, avatar,
                    count = str(data, "likeCount")?.toIntOrNull() ?: 1, isFollower = isFollower, avatarHd = avatarHd))

                type.endsWith("MemberMessage") -> emit(LiveEvent(
                    EventType.JOIN, Platform.TIKTOK, uid, nickname, avatar, isFollower = isFollower, avatarHd = avatarHd))

                type.endsWith("SocialMessage") -> {
                    // Reads the display key from common.displayText, else from displayType.
                    // 'follow' is tested before 'share', and a key containing neither emits
                    // nothing.
                    val dType = str(obj(obj(data, "common"), "displayText"), "key") ?: str(data, "displayType") ?: ""
                    if (dType.contains("follow"))
                        emit(LiveEvent(EventType.FOLLOW, Platform.TIKTOK, uid, nickname, avatar,
                            isFollower = true, avatarHd = avatarHd))
                    else if (dType.contains("share"))
                        emit(LiveEvent(EventType.SHARE, Platform.TIKTOK, uid, nickname, avatar,
                            isFollower = isFollower, avatarHd = avatarHd))
                }
                // viewerCount diutamakan; totalUser hanya dipakai kalau viewerCount hilang.
                type.endsWith("RoomUserSeqMessage") -> {
                    val n = str(data, "viewerCount")?.toIntOrNull()
                        ?: str(data, "totalUser")?.toIntOrNull() ?: continue
                    emit(LiveEvent(EventType.VIEWERS, Platform.TIKTOK, "", viewers = n))
                }
                // Sub-notify → tipe MEMBER.
                type.endsWith("SubNotifyMessage") -> emit(LiveEvent(
                    EventType.MEMBER, Platform.TIKTOK, uid, nickname, avatar, isFollower = isFollower,
                    avatarHd = avatarHd))
                // Live selesai (action 3 atau teks ENDED): tutup socket dan tunggu live berikutnya.
                type.endsWith("ControlMessage") -> {
                    val act = str(data, "action")
                    // pending is failed before the socket closes, so any later close callback
                    // finds the deferred already completed, and this RetryLater is what run
                    // throws.
                    if (act == "3" || act?.contains("ENDED") == true) {
                        pending?.completeExceptionally(
                            RetryLater("Live @$liveUser sudah selesai — menunggu live berikutnya", 15_000L))
                        ws?.close(1000, null)
                    }
                }
            }
        }
    }
}
