/*
 * Stand-in for the app's own backend server, which cannot be had here (test scope). A small
 * in-memory HTTP + WebSocket server on okhttp's MockWebServer that serves the routes and sockets
 * the app calls (/api/..., /tiktok, /donations, /hook/<platform>/<channel>) from what it holds.
 * Billing answers unpaid: orders stay "pending" and nothing here marks an account paid or active;
 * only a test may, by editing a record in `accounts`. TikTok's live cannot be had: feedTikTok()
 * (or POST /standin/tiktok/<uniqueId> with {"messages":[…]}) sends frames to the /tiktok sockets of
 * that uniqueId. TTS, YouTube/Facebook live set-up and Facebook device sign-in are plain
 * stand-ins (the ingest addresses they give are this server's own port, which takes the encoder
 * stand-in's TCP connection); the files it serves (SFX, TTS, avatar, video, update) are small ones it makes.
 * It also stands in for the song sites: a small music catalogue (`music`) for the NewPipe stand-in
 * (-Dnewpipe.catalogue=<url>/standin/music: search, stream info, WAV tones) and LRCLIB's /api/get
 * (-Dvelveria.lrclib=<url>/standin/lrclib: a title in the catalogue gets one synced line per word).
 *
 * API:  val be = BackendStandIn().start()   // free localhost port; sets -Dvelveria.server=be.url
 *       be.url                              // "http://localhost:<port>"
 *       be.accounts["username"]             // stored accounts, e.g. .apply { active = true; packageCode = "PRO" }
 *       be.feedTikTok("uniqueid", """[{"type":"WebcastChatMessage","data":{…}}]""")  // sockets reached
 *       be.versionCode = 13; be.updateApk = bytes   // advertise a newer build and serve its file
 *       be.stop()
 * Alone: run main([port]) on the test class path; it prints the URL and serves until killed.
 */
package com.velveria.backend

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class BackendStandIn : Dispatcher() {
    class Acct(val id: String, val username: String, val email: String, val whatsapp: String, val passHash: String, var tiktokId: String) {
        var active = false
        var packageCode: String? = null
        var expiresAt = 0L
        var hoursMs = 0L
        var showLive = true
        var live = false
        var beatAt = 0L
        var platforms = listOf<String>()
        var channel = newId()
        val seen = HashMap<String, Long>()
        val presets = LinkedHashMap<String, Pair<String, String>>()
        val diagnostics = ArrayList<JsonObject>()
        var youtube = false
        var facebook = false
        val voucher get() = "VL" + username.uppercase()
    }
    /** [usesHours]: the account's hoursMs counts down while it is live (by its heartbeats). */
    class Pkg(val code: String, val name: String, val price: Long, val days: Int, val features: JsonObject, val usesHours: Boolean = false)
    class Order(val id: String, val owner: Acct, val packageCode: String, val amount: Long, val voucher: String?) { var status = "pending" }
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private val server = MockWebServer().also { it.dispatcher = this }
    lateinit var url: String
        private set
    val accounts = LinkedHashMap<String, Acct>()
    val orders = LinkedHashMap<String, Order>()
    private val tokens = HashMap<String, Acct>()
    private val fbCodes = HashMap<String, Acct>()
    private val tiktok = HashMap<String, MutableList<WebSocket>>()
    private val donations = HashMap<String, MutableList<WebSocket>>()
    val packages = mutableListOf(
        Pkg("STARTER", "Starter", 49_000, 30, feats(false, 1, 5)),
        Pkg("PRO", "Pro", 149_000, 30, feats(true, 3, 50)),
        Pkg("PRO_JAM", "Pro per jam", 39_000, 30, feats(true, 3, 50), usesHours = true),
    )
    val templates = mutableListOf(Triple("layar-tunggu", "Layar Tunggu", """{"name":"Layar Tunggu","landscape":false}"""))
    val sfx = linkedMapOf("Bip" to 880, "Dung" to 220, "Ting" to 1320)
    val videos = HashMap<String, MutableList<String>>()
    var versionCode = 0L
    var versionName = "1.0.0"
    var updateApk: ByteArray? = null   // the update file served; null: random bytes, no package
    /** Song id to (name, uploader, seconds). */
    val music = linkedMapOf(
        "pelangi" to Triple("Nada Riang - Pelangi Pagi (Official Video)", "Nada Riang", 184L),
        "album" to Triple("Senja Panjang (Full Album)", "Sore Senja", 3600L),
        "hujan" to Triple("Hujan di Kota", "Sore Senja - Topic", 211L),
        "bintang" to Triple("Bintang Kecil [Lyric Video]", "Paduan Anak", 95L),
    )

    fun start(port: Int = 0): BackendStandIn {
        server.start(port)
        url = server.url("/").toString().trimEnd('/')
        System.setProperty("velveria.server", url)
        System.setProperty("newpipe.catalogue", "$url/standin/music")
        System.setProperty("velveria.lrclib", "$url/standin/lrclib")
        return this
    }

    fun stop() {
        synchronized(this) { (tiktok.values + donations.values).flatten().forEach { it.close(1001, null) } }
        server.shutdown()
        listOf("velveria.server", "newpipe.catalogue", "velveria.lrclib").forEach { System.clearProperty(it) }
    }

    /** Sends {"messages":<messages>} to every /tiktok socket of uniqueId; returns how many it reached. */
    fun feedTikTok(uniqueId: String, messages: String): Int = synchronized(this) {
        val frame = buildJsonObject { put("messages", Json.parseToJsonElement(messages) as JsonArray) }.toString()
        tiktok[uniqueId.lowercase()].orEmpty().count { it.send(frame) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        try { route(request) } catch (f: Fail) { err(f.code, f.message!!) } catch (e: Exception) { err(400, "Permintaan tidak valid") }
    }

    private fun route(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!
        val p = u.encodedPath
        val s = u.pathSegments
        val b by lazy { Json.parseToJsonElement(r.body.readUtf8().ifBlank { "{}" }).jsonObject }
        val me by lazy { tokens[r.getHeader("Authorization")?.removePrefix("Bearer ")] ?: throw Fail(401, "Sesi habis, silakan login lagi") }
        // Fixed paths first, then paths whose last segment is an id (written as *).
        return when (r.method + " " + p) {
            "GET /tiktok" -> tiktokSocket(u)
            "GET /donations" -> donationSocket(u)
            "POST /api/auth/register" -> register(b)
            "POST /api/auth/login" -> {
                val id = b.s("username").trim().lowercase()
                val a = accounts.values.firstOrNull { it.username == id || it.email == id }
                if (a == null || a.passHash != hash(b.s("password"))) throw Fail(401, "Username atau password salah")
                session(a)
            }
            "GET /api/me" -> ok(account(me))
            "POST /api/auth/logout" -> { tokens.values.remove(me); ok() }
            "GET /api/packages" -> ok(buildJsonObject {
                put("packages", buildJsonArray { packages.forEach { k -> add(buildJsonObject {
                    put("code", k.code); put("name", k.name); put("price", k.price); put("duration_days", k.days)
                    put("features", k.features) }) } })
            })
            "POST /api/orders" -> {
                val k = packages.firstOrNull { it.code == b.s("packageCode") } ?: throw Fail(404, "Paket tidak ditemukan")
                val v = b["voucher"]?.let { voucherOwner(b.s("voucher")).voucher }
                val o = Order(newId(), me, k.code, k.price * (100 - if (v != null) DISCOUNT else 0) / 100, v)
                orders[o.id] = o
                ok(buildJsonObject { put("orderId", o.id); put("redirectUrl", "$url/bayar/${o.id}") })
            }
            "POST /api/me/tiktok" -> {
                val id = b.s("uniqueId").removePrefix("@").lowercase()
                if (!TIKTOK.matches(id)) throw Fail(400, "ID TikTok tidak valid")
                if (locked(me)) throw Fail(403, "ID TikTok terkunci oleh paket")
                me.tiktokId = id
                ok(account(me))
            }
            "GET /api/me/donations" -> ok(buildJsonObject {
                put("channel", me.channel); putJsonObject("seen") { me.seen.forEach { (k, v) -> put(k, v) } } })
            "POST /api/me/donations/reset" -> { me.channel = newId(); me.seen.clear(); ok(buildJsonObject { put("channel", me.channel) }) }
            "GET /api/me/voucher" -> {
                val used = orders.values.filter { it.voucher == me.voucher }
                ok(buildJsonObject { put("code", me.voucher); put("uses", used.size); put("maxUses", MAX_USES)
                    put("commission", used.filter { it.status == "paid" }.sumOf { it.amount * COMMISSION / 100 })
                    put("discount", DISCOUNT); put("commissionPct", COMMISSION) })
            }
            "POST /api/live/heartbeat" -> {
                val now = System.currentTimeMillis()
                if (me.live && pkg(me)?.usesHours == true) me.hoursMs = maxOf(0, me.hoursMs - (now - me.beatAt))
                me.beatAt = now
                me.live = b["live"]?.jsonPrimitive?.booleanOrNull == true
                me.platforms = (b["platforms"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
                ok(buildJsonObject { putJsonObject("entitlement") { put("hoursMs", me.hoursMs) } })
            }
            "PUT /api/me/show-live" -> { me.showLive = b["on"]?.jsonPrimitive?.booleanOrNull ?: throw Fail(400, "on wajib diisi"); ok() }
            "GET /api/live-now" -> ok(buildJsonObject { put("live", buildJsonArray {
                accounts.values.filter { it.live && it.showLive }.forEach { a -> add(buildJsonObject {
                    put("name", a.username); put("tiktok", a.tiktokId)
                    put("platforms", JsonArray(a.platforms.map { JsonPrimitive(it) })) }) } }) })
            "GET /oauth/youtube/start" -> {
                val a = tokens[u.queryParameter("token")] ?: throw Fail(401, "Sesi habis, silakan login lagi")
                a.youtube = true; page("YouTube terhubung untuk ${a.username}. Kembali ke aplikasi.")
            }
            "GET /api/youtube/status" -> ok(buildJsonObject {
                put("connected", me.youtube); if (me.youtube) put("channel", me.username) else put("error", "YouTube belum terhubung") })
            "POST /api/youtube/broadcast" -> {
                if (!me.youtube) throw Fail(400, "YouTube belum terhubung")
                ok(buildJsonObject { put("rtmpUrl", "rtmp://${u.host}:${u.port}/live2"); put("key", newId()) })
            }
            "POST /api/facebook/device/start" -> {
                val code = newId(); fbCodes[code] = me
                ok(buildJsonObject { put("code", code); put("userCode", code.take(8).uppercase()); put("verifyUrl", "$url/fb/device") })
            }
            "GET /fb/device" -> page("Masukkan kode dari aplikasi untuk menautkan Facebook.")
            "POST /api/facebook/device/poll" -> {
                if (fbCodes[b.s("code")] != me) throw Fail(400, "Kode perangkat tidak dikenal")
                me.facebook = true; ok(buildJsonObject { put("done", true) })
            }
            "POST /api/facebook/live" -> {
                if (!me.facebook) throw Fail(400, "Facebook belum terhubung")
                ok(buildJsonObject { put("streamUrl", "rtmp://${u.host}:${u.port}/fb/${newId()}")
                    put("id", Random.nextLong(1, Long.MAX_VALUE).toString()); put("token", newId()) })
            }
            "GET /api/presets" -> ok(buildJsonObject { put("presets", buildJsonArray {
                me.presets.forEach { (id, v) -> add(item(id, v.first, v.second)) } }) })
            "GET /api/marketplace" -> ok(buildJsonObject { put("templates", buildJsonArray {
                templates.forEach { (id, name, data) -> add(item(id, name, data)) } }) })
            "GET /api/sfx" -> ok(buildJsonObject { put("sfx", buildJsonArray { sfx.keys.forEach { n -> add(buildJsonObject {
                put("name", n); put("url", "/files/sfx/" + URLEncoder.encode(n, "UTF-8") + ".wav") }) } }) })
            "POST /api/diagnostics" -> { me.diagnostics += b; ok() }
            "GET /api/app/version" -> ok(buildJsonObject { put("versionCode", versionCode); put("versionName", versionName)
                put("notes", ""); put("url", "$url/files/update-$versionCode.apk") })
            "GET /files/update-$versionCode.apk" -> bytes("application/vnd.android.package-archive", updateApk ?: Random(versionCode).nextBytes(20_000))
            "POST /api/tts" -> {
                me
                val text = b.s("text").ifBlank { throw Fail(400, "Teks kosong") }
                val rate = b["rate"]?.jsonPrimitive?.content?.toFloatOrNull()?.takeIf { it > 0 } ?: 1f
                // One short tone per letter, pitched by the letter; the voice picks the register.
                val low = if (b.s("voice").contains("Ardi")) 120 else 220
                bytes("audio/wav", wav(text.map { low + it.code % 32 * 12 to (90 / rate).toInt() }))
            }
            "POST /api/speedtest" -> ok(buildJsonObject { put("bytes", r.bodySize) })
            "GET /standin/music/search" -> {
                val q = u.queryParameter("q").orEmpty().lowercase().split(" ").filter { it.isNotBlank() }
                ok(buildJsonObject { put("items", buildJsonArray { music.filter { (_, m) -> q.all { w -> "${m.first} ${m.second}".lowercase().contains(w) } }
                    .forEach { (id, m) -> add(buildJsonObject {
                        put("name", m.first); put("url", "$url/standin/music/$id"); put("uploader", m.second); put("duration", m.third) }) } }) })
            }
            "GET /standin/lrclib/api/get" -> {
                val t = u.queryParameter("track_name").orEmpty()
                if (t.isBlank() || music.values.none { it.first.contains(t, ignoreCase = true) }) throw Fail(404, "Lirik tidak ditemukan")
                ok(buildJsonObject { put("syncedLyrics", t.split(" ").mapIndexed { i, w -> "[00:%02d.00]%s".format(i, w) }.joinToString("\n")) })
            }
            else -> when (r.method + " /" + s.dropLast(1).joinToString("/") + "/*") {
                "GET /api/orders/*" -> {
                    val o = orders[s[2]]?.takeIf { it.owner == me } ?: throw Fail(404, "Pesanan tidak ditemukan")
                    ok(buildJsonObject { putJsonObject("order") {
                        put("id", o.id); put("status", o.status); put("packageCode", o.packageCode); put("amount", o.amount) } })
                }
                "GET /bayar/*" -> page("Pembayaran ${orders[s[1]]?.status ?: "tidak ditemukan"}: server pengganti tidak menerima pembayaran.")
                "POST /hook/${s.getOrNull(1)}/*" -> {
                    val a = accounts.values.firstOrNull { it.channel == s[2] } ?: throw Fail(404, "Kanal donasi tidak dikenal")
                    val amount = b.s("amount").toDoubleOrNull()?.toLong() ?: throw Fail(400, "Nominal tidak valid")
                    a.seen[s[1]] = System.currentTimeMillis()
                    val frame = buildJsonObject { put("type", "donation"); listOf("name", "message").forEach { k -> b[k]?.let { put(k, it) } }
                        put("platform", s[1]); put("amount", amount) }.toString()
                    ok(buildJsonObject { put("relayed", donations[a.id].orEmpty().count { it.send(frame) }) })
                }
                "GET /api/voucher/*" -> { me; voucherOwner(s[2]); ok(buildJsonObject { put("discount", DISCOUNT) }) }
                "PUT /api/presets/*" -> {
                    if (b.s("name").isBlank() || b.s("data").isBlank()) throw Fail(400, "Nama dan data preset wajib diisi")
                    me.presets[s[2]] = b.s("name") to b.s("data"); ok()
                }
                "DELETE /api/presets/*" -> { me.presets.remove(s[2]) ?: throw Fail(404, "Preset tidak ditemukan"); ok() }
                "GET /files/sfx/*" -> {
                    val hz = sfx[s[2].removeSuffix(".wav")] ?: throw Fail(404, "SFX tidak ditemukan")
                    bytes("audio/wav", wav(listOf(hz to 300)))
                }
                "GET /api/tiktok/videos/*" -> {
                    me
                    // An account's real videos cannot be fetched here: the first ask makes one small clip.
                    val id = s[3].lowercase()
                    val ids = videos.getOrPut(id) { mutableListOf("$id-1") }
                    ok(buildJsonObject { put("videos", buildJsonArray { ids.forEach { v -> add(buildJsonObject {
                        put("id", v); put("url", "$url/files/video/$v.mp4"); put("duration", 5)
                        put("cover", "$url/api/tiktok/avatar/$id") }) } }) })
                }
                "GET /files/video/*" -> {
                    val v = s[2].removeSuffix(".mp4")
                    if (videos.values.none { v in it }) throw Fail(404, "Video tidak ditemukan")
                    bytes("video/mp4", Random(v.hashCode()).nextBytes(12_000))
                }
                "GET /api/tiktok/avatar/*" -> {
                    val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
                    img.setRGB(0, 0, 64, 64, IntArray(64 * 64) { s[3].lowercase().hashCode() or 0x404040 }, 0, 64)
                    bytes("image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
                }
                "GET /standin/music/*" -> {
                    if (s[2] !in music) throw Fail(404, "Lagu tidak ditemukan")
                    ok(buildJsonObject { put("audioStreams", buildJsonArray { listOf(64, 128).forEach { k -> add(buildJsonObject {
                        put("content", "$url/files/music/${s[2]}-$k.wav"); put("averageBitrate", k) }) } }) })
                }
                "GET /files/music/*" -> {
                    val id = s[2].substringBeforeLast('-')
                    if (id !in music) throw Fail(404, "Lagu tidak ditemukan")
                    bytes("audio/wav", wav(listOf(330 + id.length * 40 to 1000)))
                }
                "POST /standin/tiktok/*" -> ok(buildJsonObject { put("sent", feedTikTok(s[2], b["messages"].toString())) })
                else -> throw Fail(404, "Tidak ditemukan")
            }
        }
    }

    private fun register(b: JsonObject): MockResponse {
        val name = b.s("username"); val email = b.s("email").trim().lowercase(); val tt = b.s("tiktokId").removePrefix("@").lowercase()
        val error = when {
            !Regex("^[a-z0-9_.]{3,24}$").matches(name) -> "Username 3–24 karakter: huruf kecil, angka, titik, garis bawah"
            !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email) -> "Email tidak valid"
            !Regex("^62\\d{8,13}$").matches(b.s("whatsapp")) -> "Nomor WhatsApp tidak valid"
            !TIKTOK.matches(tt) -> "ID TikTok tidak valid"
            b.s("password").length < 6 -> "Password minimal 6 karakter"
            b.s("password") != b.s("confirmPassword") -> "Konfirmasi password tidak sama"
            accounts.values.any { it.username == name || it.email == email } -> "Username atau email sudah terdaftar"
            else -> null
        }
        if (error != null) throw Fail(400, error)
        val a = Acct(newId(), name, email, b.s("whatsapp"), hash(b.s("password")), tt)
        accounts[name] = a
        return session(a)
    }

    private fun session(a: Acct): MockResponse {
        val token = newId() + newId()
        tokens[token] = a
        return ok(JsonObject(account(a) + ("token" to JsonPrimitive(token))))
    }

    private fun pkg(a: Acct) = packages.firstOrNull { it.code == a.packageCode }

    private fun features(a: Acct): JsonObject =
        pkg(a)?.features?.takeIf { a.active } ?: JsonObject(emptyMap())

    private fun locked(a: Acct) = features(a)["lockUniqueId"]?.jsonPrimitive?.booleanOrNull == true

    private fun account(a: Acct) = buildJsonObject {
        putJsonObject("user") { put("id", a.id); put("email", a.email); put("name", a.username); put("role", "user") }
        putJsonObject("entitlement") {
            put("active", a.active)
            pkg(a)?.let { k -> putJsonObject("package") { put("name", k.name); put("code", k.code) } }
            put("expiresAt", a.expiresAt); put("features", features(a))
            put("tiktokUniqueId", a.tiktokId); put("tiktokLocked", locked(a)); put("hoursMs", a.hoursMs)
            put("usesHours", pkg(a)?.usesHours == true)
        }
    }

    private fun voucherOwner(code: String): Acct {
        val a = accounts.values.firstOrNull { it.voucher == code.trim().uppercase() } ?: throw Fail(404, "Kode voucher tidak ditemukan")
        if (orders.values.count { it.voucher == a.voucher } >= MAX_USES) throw Fail(400, "Kuota voucher sudah habis")
        return a
    }

    private fun tiktokSocket(u: HttpUrl): MockResponse {
        val a = tokens[u.queryParameter("token")] ?: throw Fail(401, "Sesi habis, silakan login lagi")
        val id = u.queryParameter("uniqueId").orEmpty().lowercase()
        return socket(tiktok, id) { ws ->
            when {
                !TIKTOK.matches(id) -> ws.close(4400, "Username TikTok tidak valid")
                !a.active -> ws.close(4402, "Paket tidak aktif")
                features(a)["tiktokEvents"]?.jsonPrimitive?.booleanOrNull != true -> ws.close(4403, "Paket tidak termasuk event TikTok")
                else -> return@socket true
            }
            false
        }
    }

    private fun donationSocket(u: HttpUrl): MockResponse {
        val a = tokens[u.queryParameter("token")] ?: throw Fail(401, "Sesi habis, silakan login lagi")
        return socket(donations, a.id) { true }
    }

    /** A WebSocket upgrade; the socket joins map[key] once open when [admit] lets it in. */
    private fun socket(map: HashMap<String, MutableList<WebSocket>>, key: String, admit: (WebSocket) -> Boolean) =
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@BackendStandIn) { if (admit(webSocket)) map.getOrPut(key) { mutableListOf() } += webSocket }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone(webSocket) }
            private fun gone(ws: WebSocket) { synchronized(this@BackendStandIn) { map[key]?.remove(ws) } }
        })

    private fun item(id: String, name: String, data: String) = buildJsonObject { put("id", id); put("name", name); put("data", data) }
    private fun ok(o: JsonObject = JsonObject(emptyMap())) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
    private fun err(code: Int, msg: String) = ok(buildJsonObject { put("error", msg) }).setResponseCode(code)
    private fun page(text: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><meta charset=utf-8><title>Velveria</title><p>$text</p>")
    private fun bytes(type: String, b: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: ""

    companion object {
        const val DISCOUNT = 10
        const val COMMISSION = 20
        const val MAX_USES = 100
        private val TIKTOK = Regex("^[a-z0-9._]{2,24}$")
        private fun newId() = UUID.randomUUID().toString().replace("-", "")
        private fun hash(pw: String) = MessageDigest.getInstance("SHA-256").digest(pw.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun feats(all: Boolean, destinations: Int, scenes: Int) = buildJsonObject {
            put("tiktokEvents", true); put("maxDestinations", destinations); put("res1080", all); put("fps60", all)
            put("otherPlatforms", all); put("triggers", true); put("interaction", all); put("tts", all); put("soundboard", true)
            put("donations", true); put("maxScenes", scenes); put("lockUniqueId", !all); put("unlimited", false)
        }

        /** 16-bit mono 16 kHz WAV of the given (frequency Hz, milliseconds) tones. */
        private fun wav(tones: List<Pair<Int, Int>>): ByteArray {
            val pcm = ByteArrayOutputStream()
            for ((hz, ms) in tones) repeat(16 * ms) { i ->
                val v = (sin(2 * PI * hz * i / 16_000) * 8000).toInt()
                pcm.write(v and 0xff); pcm.write(v shr 8 and 0xff)
            }
            val d = pcm.toByteArray()
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + d.size)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(d.size)
            return h.array() + d
        }
    }
}

fun main(args: Array<String>) {
    println(BackendStandIn().start(args.firstOrNull()?.toInt() ?: 0).url)
    Thread.currentThread().join()
}
