package com.velveria.live.data

import com.velveria.live.events.http
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Throws when the element isn't a primitive or isn't an Int.
 */
private val keepInt: (JsonElement) -> Int = { it.jsonPrimitive.int }

/** The platforms that the package feature "otherPlatforms" opens, besides TikTok and plain RTMP. */
val OTHER_PLATFORMS = setOf(Platform.YOUTUBE, Platform.TWITCH, Platform.KICK, Platform.FACEBOOK)

/**
 * Client for the account backend: sign-in, entitlement, orders and the
 * per-user platform integrations.
 */
class AccountRepo(private val store: Store) {
    // When no backend URL is configured the account layer is off and every
    // feature is allowed. When a backend is configured, gating applies.
    val backendOn: Boolean get() = store.value.backendUrl.isNotBlank()
    /** Logged in — backend configured AND a session token present (not just URL set). */
    val loggedIn: Boolean get() = backendOn && store.value.backendToken.isNotBlank()
    /** Feature gate: allowed when there is no backend, or the connected account grants it. */
    fun allows(feature: String): Boolean = !backendOn || (_account.value?.flag(feature) == true)
    /** Numeric quota: unlimited when there is no backend, else the account's limit. */
    fun limit(feature: String, unlimited: Int): Int = if (!backendOn) unlimited else _account.value?.limit(feature, 0) ?: 0
    /** The enabled, ready destinations that the package allows: its platforms, up to its quota. */
    fun destinations(live: LiveSettings): List<Destination> =
        live.destinations.filter { it.enabled && it.ready && (it.platform !in OTHER_PLATFORMS || allows("otherPlatforms")) }
            .take(limit("maxDestinations", Int.MAX_VALUE))
    /** [live] with its resolution and fps capped at 720p / 30 fps unless the package has 1080p / 60 fps. */
    fun video(live: LiveSettings): LiveSettings = live.copy(
        resolution = if (allows("res1080")) live.resolution else minOf(live.resolution, 720),
        fps = if (allows("fps60")) live.fps else minOf(live.fps, 30),
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account.asStateFlow()

    companion object {
        val USERNAME = Regex("^[a-z0-9_.]{3,24}$")
        val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
        val TIKTOK = Regex("^[a-z0-9._]{2,24}$")
        // Uses the same characters and 24-character cap as USERNAME but has no minimum length. A
        // result such as "ab" still fails USERNAME.
        fun cleanUsername(v: String): String = cleanTikTok(v)

        /** TikTok unique id: lowercase, [a-z0-9._] only, max 24 characters. */
        fun cleanTikTok(v: String): String =
            v.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' }.take(24)

        /** Digits only; a leading 0 becomes 62 (Indonesia). */
        fun normalizeWa(v: String): String {
            // "0812-3456-7890" keeps only "081234567890" and becomes "6281234567890". "+62 812…"
            // already starts with 62 and is left as is.
            val d = v.filter { it.isDigit() }
            return if (d.startsWith("0")) "62" + d.drop(1) else d
        }
        // Requires 62 followed by 8 to 13 digits, so 10 to 15 digits in total. A local number
        // typed without its leading 0 fails.
        fun validWa(v: String): Boolean = Regex("^62\\d{8,13}$").matches(normalizeWa(v))
    }

    private fun base() = store.value.backendUrl.trim().trimEnd('/')
        .replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")

    /**
     * Every backend request goes through here. The blocking OkHttp execute runs on Dispatchers.IO.
     * Any non-2xx status becomes an ApiException, and a success returns the parsed top-level
     * object.
     */
    private suspend fun call(method: String, path: String, body: String? = null, auth: Boolean = true): JsonObject =
        withContext(Dispatchers.IO) {
            val b = Request.Builder().url(base() + path)
            if (auth) b.header("Authorization", "Bearer " + store.value.backendToken)
            // OkHttp rejects a body on GET and requires one for POST and PUT. So a bodiless
            // non-GET call (including DELETE here) sends "{}" instead of no body.
            val rb = if (body != null) body.toRequestBody("application/json".toMediaType())
                else if (method == "GET") null else "{}".toRequestBody("application/json".toMediaType())
            b.method(method, rb)
            http.newCall(b.build()).execute().use { res ->
                val txt = res.body?.string()
                // An empty, non-JSON or non-object reply parses to an empty object rather than
                // throwing. Errors then still surface with "Server error <code>". A successful
                // reply of that shape makes the callers' !! lookups throw instead.
                val o = runCatching { json.parseToJsonElement(txt ?: "").jsonObject }.getOrDefault(JsonObject(emptyMap()))
                if (!res.isSuccessful) {
                    // only an authenticated call (one carrying a real session) can
                    // invalidate it — auth-less endpoints must not wipe a live
                    // session just because they returned 401
                    if (res.code == 401 && auth) { store.edit { it.copy(backendToken = "") }; _account.value = null }
                    throw ApiException(o["error"]?.jsonPrimitive?.content ?: "Server error ${res.code}")
                }
                o
            }
        }

    private fun parseMe(o: JsonObject): Account {
        // user and entitlement are required, and a missing one throws. A non-object features value
        // becomes an empty map.
        val u = o["user"]!!.jsonObject; val e = o["entitlement"]!!.jsonObject; val p = e["package"] as? JsonObject
        // expiresAt is read through its text as a double, so "1.7e12" and "1700000000000.0" both
        // parse. A missing or unparseable value gives 0.
        val expires = e["expiresAt"]?.jsonPrimitive?.content?.toDoubleOrNull()?.toLong() ?: 0L
        val acc = Account(
            email = u["email"]!!.jsonPrimitive.content, name = u["name"]!!.jsonPrimitive.content,
            role = u["role"]!!.jsonPrimitive.content, active = e["active"]!!.jsonPrimitive.boolean,
            packageName = p?.get("name")?.jsonPrimitive?.content, packageCode = p?.get("code")?.jsonPrimitive?.content,
            expiresAt = expires,
            features = (e["features"] as? JsonObject) ?: emptyMap(),
            tiktokUniqueId = e["tiktokUniqueId"]?.jsonPrimitive?.content ?: "",
            tiktokLocked = e["tiktokLocked"]?.jsonPrimitive?.boolean ?: false,
            hoursMs = e["hoursMs"]?.jsonPrimitive?.content?.toDoubleOrNull()?.toLong() ?: 0,
            usesHours = e["usesHours"]?.jsonPrimitive?.boolean ?: false,
            // "Unlimited" is either explicit (backend `unlimited` field) or the
            // far-future expiry sentinel.
            unlimited = e["unlimited"]?.jsonPrimitive?.booleanOrNull ?: (expires >= 253402300799000L)
        )
        // Parsing has a side effect. Every login, register, refresh and setTikTok re-pins the
        // TikTok target when the account is locked.
        applyLock(acc)
        return acc
    }

    /** Pin the TikTok connection target to the account's locked unique id
     *  (as "@unique_id", so a re-match is idempotent). */
    private fun applyLock(a: Account) {
        if (!a.tiktokLocked || a.tiktokUniqueId.isBlank()) return
        val conn = store.connection(Platform.TIKTOK)
        val locked = "@${a.tiktokUniqueId}"
        // Saves only on a change, so repeated refreshes do not rewrite an unchanged connection.
        if (conn.target != locked) store.saveConnection(conn.copy(target = locked))
    }

    suspend fun login(username: String, password: String) {
        val r = call("POST", "/api/auth/login",
            """{"username":${jsonString(username)},"password":${jsonString(password)}}""", auth = false)
        val id = r["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
        // The session is stored before parseMe runs. If the reply lacks user or entitlement
        // fields, the new token stays stored while the cached account is left unchanged.
        store.switchAccount(id, r["token"]!!.jsonPrimitive.content)
        _account.value = parseMe(r)
    }

    /** Register and sign in with the returned session. */
    suspend fun register(username: String, email: String, whatsapp: String, tiktokId: String, password: String, confirm: String) {
        val body = buildString {
            append("{")
            append("\"username\":").append(jsonString(username)).append(",")
            append("\"email\":").append(jsonString(email)).append(",")
            append("\"whatsapp\":").append(jsonString(whatsapp)).append(",")
            append("\"tiktokId\":").append(jsonString(tiktokId)).append(",")
            append("\"password\":").append(jsonString(password)).append(",")
            append("\"confirmPassword\":").append(jsonString(confirm))
            append("}")
        }
        val r = call("POST", "/api/auth/register", body, auth = false)
        val id = r["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
        store.switchAccount(id, r["token"]!!.jsonPrimitive.content)
        _account.value = parseMe(r)
        // prefill the TikTok connection with what was registered
        store.saveConnection(store.connection(Platform.TIKTOK).copy(target = "@$tiktokId"))
    }

    suspend fun refresh(): Account? {
        // When logged out, the cached account is cleared without a network call.
        if (!loggedIn) { _account.value = null; return null }
        val a = parseMe(call("GET", "/api/me")); _account.value = a; return a
    }

    suspend fun logout() {
        // A failed server-side logout is ignored. The local token and cached account are cleared
        // regardless.
        runCatching { call("POST", "/api/auth/logout") }
        store.edit { it.copy(backendToken = "") }; _account.value = null
    }

    suspend fun packages(): List<PackageInfo> {
        val r = call("GET", "/api/packages", auth = false)
        return json.decodeFromJsonElement(ListSerializer(PackageInfo.serializer()), r["packages"]!!)
    }

    suspend fun order(code: String): Pair<String, String> {
        val r = call("POST", "/api/orders", """{"packageCode":${jsonString(code)}}""")
        return r["orderId"]!!.jsonPrimitive.content to r["redirectUrl"]!!.jsonPrimitive.content
    }

    suspend fun orderStatus(id: String): String? =
        call("GET", "/api/orders/$id")["order"]!!.jsonObject["status"]!!.jsonPrimitive.content

    suspend fun setTikTok(uniqueId: String) {
        _account.value = parseMe(call("POST", "/api/me/tiktok", """{"uniqueId":${jsonString(uniqueId)}}"""))
    }

    // --- donations ---------------------------------------------------------

    /** Current donation channel and the seen map reported for it. */
    suspend fun donationStatus(): Pair<String, Map<String, Long>> {
        val r = call("GET", "/api/me/donations")
        // Seen values may arrive as numbers or numeric strings. A non-numeric value throws
        // NumberFormatException.
        val seen = (r["seen"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content.toDouble().toLong() } ?: emptyMap()
        return r["channel"]!!.jsonPrimitive.content to seen
    }

    /** Reset the donation channel. Returns the new channel. */
    suspend fun resetDonation(): String =
        call("POST", "/api/me/donations/reset")["channel"]!!.jsonPrimitive.content

    /** Webhook URL for a donation platform and channel. */
    fun webhookUrl(platform: String, channel: String): String = "${base()}/hook/$platform/$channel"

    // --- voucher / reseller -------------------------------------------------

    data class Voucher(val code: String, val uses: Int, val maxUses: Int, val commission: Long, val discount: Int, val commissionPct: Int)

    /** The account's reseller voucher. */
    suspend fun voucher(): Voucher {
        val r = call("GET", "/api/me/voucher")
        return Voucher(
            r["code"]!!.jsonPrimitive.content,
            r["uses"]!!.jsonPrimitive.int,
            r["maxUses"]!!.jsonPrimitive.int,
            r["commission"]!!.jsonPrimitive.content.toDouble().toLong(),
            r["discount"]!!.jsonPrimitive.int,
            r["commissionPct"]!!.jsonPrimitive.int,
        )
    }

    /** Validate a referral code. Returns its discount %. */
    suspend fun checkVoucher(code: String): Int =
        call("GET", "/api/voucher/${code.trim()}")["discount"]!!.jsonPrimitive.int

    /** Start a payment order applying a referral voucher. */
    suspend fun orderWithVoucher(code: String, voucher: String): Pair<String, String> {
        val r = call("POST", "/api/orders", """{"packageCode":${jsonString(code)},"voucher":${jsonString(voucher)}}""")
        return r["orderId"]!!.jsonPrimitive.content to r["redirectUrl"]!!.jsonPrimitive.content
    }

    /**
     * Live-hours heartbeat. No-op when logged out. Otherwise posts the current
     * `live` flag and takes the account's remaining hours from the response.
     */
    suspend fun heartbeat(live: Boolean, platforms: List<String>, title: String) {
        if (!loggedIn) return
        val r = call("POST", "/api/live/heartbeat",
            """{"live":$live,"platforms":[${platforms.joinToString(",") { jsonString(it) }}],"title":${jsonString(title)}}""")
        // A missing hoursMs resets the cached hours to 0. With no cached account nothing is
        // updated.
        r["entitlement"]?.let { e ->
            _account.value = _account.value?.copy(
                hoursMs = e.jsonObject["hoursMs"]?.jsonPrimitive?.content?.toDoubleOrNull()?.toLong() ?: 0L)
        }
    }

    /** Privacy: hide/show me in the live-now list. */
    suspend fun setShowLive(on: Boolean) {
        call("PUT", "/api/me/show-live", """{"on":$on}""")
    }

    /** Users currently live. */
    data class LiveUser(val name: String, val tiktok: String, val platforms: List<String>)
    suspend fun liveNow(): List<LiveUser> {
        val r = call("GET", "/api/live-now", auth = false)
        /**
         * Hard cast: a reply without a `live` array throws ClassCastException. The same holds for
         * presets, templates and sfx.
         */
        return (r["live"] as JsonArray).map {
            val o = it.jsonObject
            LiveUser(
                o["name"]?.jsonPrimitive?.content ?: "",
                o["tiktok"]?.jsonPrimitive?.content ?: "",
                (o["platforms"] as? JsonArray)?.map { p -> p.jsonPrimitive.content } ?: emptyList(),
            )
        }
    }

    // --- YouTube / Facebook (per-user) ---------------------------------------

    /** URL that starts the YouTube sign-in flow for this account. */
    fun youtubeLoginUrl(): String = "${base()}/oauth/youtube/start?token=${store.value.backendToken}"

    /** YouTube connected state: channel when connected, else the error text. */
    suspend fun youtubeStatus(): Pair<Boolean, String> {
        val r = call("GET", "/api/youtube/status")
        val connected = r["connected"]?.jsonPrimitive?.boolean ?: false
        // Which key is read depends on `connected`. A missing one yields "".
        return connected to (r[if (connected) "channel" else "error"]?.jsonPrimitive?.content ?: "")
    }

    /** Create a YouTube broadcast; returns RTMP URL + stream key. */
    suspend fun youtubeBroadcast(title: String, description: String, privacy: String, latency: String): Pair<String, String> {
        val r = call("POST", "/api/youtube/broadcast", """{"title":${jsonString(title)},"description":${jsonString(description)},"privacy":${jsonString(privacy)},"latency":${jsonString(latency)}}""")
        return r["rtmpUrl"]!!.jsonPrimitive.content to r["key"]!!.jsonPrimitive.content
    }

    data class FbCode(val code: String, val userCode: String, val verifyUrl: String)

    /** Start Facebook device-code login. */
    suspend fun facebookStart(): FbCode {
        val r = call("POST", "/api/facebook/device/start")
        return FbCode(r["code"]!!.jsonPrimitive.content, r["userCode"]!!.jsonPrimitive.content, r["verifyUrl"]!!.jsonPrimitive.content)
    }

    /** Poll the Facebook device code; true once linked to this account. */
    suspend fun facebookPoll(code: String): Boolean {
        val r = call("POST", "/api/facebook/device/poll", """{"code":${jsonString(code)}}""")
        return r["done"]?.jsonPrimitive?.boolean ?: false
    }

    /** Create a Facebook Live video; returns stream URL, video id and token. */
    suspend fun facebookLive(title: String): Triple<String, String, String> {
        val r = call("POST", "/api/facebook/live", """{"title":${jsonString(title)}}""")
        return Triple(r["streamUrl"]!!.jsonPrimitive.content, r["id"]!!.jsonPrimitive.content, r["token"]!!.jsonPrimitive.content)
    }

    // --- cloud presets --------------------------------------------------------

    data class CloudItem(val id: String, val name: String, val description: String, val data: String)

    suspend fun cloudPresets(): List<CloudItem> =
        (call("GET", "/api/presets")["presets"] as JsonArray).map {
            /**
             * Own presets carry no description, so it is always "".
             */
            val o = it.jsonObject
            CloudItem(o["id"]!!.jsonPrimitive.content, o["name"]!!.jsonPrimitive.content, "", o["data"]!!.jsonPrimitive.content)
        }

    suspend fun savePreset(id: String, name: String, data: String) {
        call("PUT", "/api/presets/$id", """{"name":${jsonString(name)},"data":${jsonString(data)}}""")
    }

    suspend fun deletePreset(id: String) { call("DELETE", "/api/presets/$id") }

    /** Marketplace: public preset templates. */
    suspend fun marketplace(): List<CloudItem> =
        (call("GET", "/api/marketplace", auth = false)["templates"] as JsonArray).map {
            val o = it.jsonObject
            CloudItem(o["id"]!!.jsonPrimitive.content, o["name"]!!.jsonPrimitive.content,
                o["description"]?.jsonPrimitive?.content ?: "", o["data"]!!.jsonPrimitive.content)
        }

    // --- sound-effect library -------------------------------------------------

    /** Public list of the server's preset SFX: name + absolute file URL. */
    suspend fun sfxList(): List<Pair<String, String>> =
        (call("GET", "/api/sfx", auth = false)["sfx"] as JsonArray).map {
            val o = it.jsonObject
            // The server sends a path, which is made absolute against the backend base.
            o["name"]!!.jsonPrimitive.content to (base() + o["url"]!!.jsonPrimitive.content)
        }

    /** Download one preset SFX into [dir], returning the saved file. */
    suspend fun downloadSfx(url: String, name: String, dir: File): File? =
        withContext(Dispatchers.IO) {
            // Both paths are canonicalised so that ".." segments and symlinks are resolved before
            // the containment check.
            val root = dir.apply { mkdirs() }.canonicalFile
            val file = File(root, name).canonicalFile
            // A name resolving outside dir or to dir itself returns null instead of writing. For
            // example, "../x.mp3" gives null.
            if (file == root || !file.toPath().startsWith(root.toPath())) return@withContext null
            // Plain GET without the Authorization header. url is used exactly as given.
            http.newCall(Request.Builder().url(url).build()).execute().use { res ->
                if (!res.isSuccessful) throw ApiException("Server error ${res.code}")
                val body = res.body ?: throw ApiException("Server error ${res.code}")
                // An existing file with the same name is overwritten.
                file.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
            file
        }

    // --- diagnostics ----------------------------------------------------------

    /** POST a JSON diagnostics report to the backend. Skipped when logged out. */
    suspend fun sendDiagnostics(json: String) {
        // The parameter shadows the repository's Json instance. It is sent verbatim, so it must
        // already be valid JSON.
        if (!loggedIn) return
        call("POST", "/api/diagnostics", json)
    }

    // --- a TikTok account's recent videos -------------------------------------

    data class TikTokVideo(val id: String, val url: String, val duration: Int, val cover: String)

    /** Recent videos of a TikTok account, fetched through the backend. */
    suspend fun tiktokVideos(uniqueId: String): List<TikTokVideo> {
        val u = uniqueId.removePrefix("@").lowercase()
        /**
         * The "@" prefix is dropped and the id lowercased. It is then URL-encoded so it stays a
         * single path segment.
         */
        val r = call("GET", "/api/tiktok/videos/${URLEncoder.encode(u, "UTF-8")}")
        return (r["videos"] as? JsonArray).orEmpty().mapNotNull {
            // Non-object entries are skipped rather than failing the whole list.
            val o = it as? JsonObject ?: return@mapNotNull null
            val id = o["id"]?.jsonPrimitive?.content ?: ""
            val url = o["url"]?.jsonPrimitive?.content ?: ""
            // entries without an id or url are skipped
            if (id.isBlank() || url.isBlank()) return@mapNotNull null
            TikTokVideo(
                id,
                url,
                o["duration"]?.jsonPrimitive?.intOrNull ?: 0,
                o["cover"]?.jsonPrimitive?.content ?: "",
            )
        }
    }

    // --- app update ------------------------------------------------------------

    /** Latest released app build (versionCode/versionName/notes + download URL). No auth. */
    data class AppVersion(val code: Long, val name: String, val notes: String, val url: String)

    suspend fun appVersion(): AppVersion {
        val r = call("GET", "/api/app/version", auth = false)
        return AppVersion(
            r["versionCode"]!!.jsonPrimitive.content.toDouble().toLong(),
            r["versionName"]!!.jsonPrimitive.content,
            r["notes"]?.jsonPrimitive?.content ?: "",
            r["url"]!!.jsonPrimitive.content,
        )
    }

    /**
     * Encodes s as a complete JSON string literal, quotes and escaping included. A name containing
     * " or \ therefore cannot break the hand-built request bodies.
     */
    private fun jsonString(s: String) = kotlinx.serialization.json.JsonPrimitive(s).toString()
}

/** Unduh SFX dari [url] ke [dir] sebagai `<name>.mp3` dengan nama yang disanitasi. */
internal fun downloadSfxFile(dir: File, name: String, url: String): File {
    dir.mkdirs()
    // Anything other than word characters, space, dot or hyphen becomes "_", so "a/b" writes
    // "a_b.mp3" inside dir.
    val safe = name.replace(Regex("[^\\w .-]"), "_") + ".mp3"
    val out = File(dir, safe)
    http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) throw ApiException("Unduhan gagal (${resp.code})")
        out.outputStream().use { resp.body!!.byteStream().copyTo(it) }
    }
    return out
}
