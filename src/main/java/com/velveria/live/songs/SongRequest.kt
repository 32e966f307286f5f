package com.velveria.live.songs

import android.content.ComponentName
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.velveria.live.events.LiveEvent
import com.velveria.live.events.http
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Chat "!play <judul>" → NewPipe mencari lagu di YouTube dan mengekstrak
 * URL audio langsung → MediaPlayer memutar di telepon. Antrian terbatas +
 * izin + maks lagu per user (anti-gangguan).
 */
object SongRequest {

    private lateinit var ctx: Context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    private var player: MediaPlayer? = null
    private var inited = false

    private val _state = MutableStateFlow(SongState())
    val state: StateFlow<SongState> = _state.asStateFlow()

    /** Volume pemutaran musik. */
    var volume: () -> Float = { 0.8f }

    // ===== Anti-gangguan =====
    /** izin untuk !play. */
    var allowed: (LiveEvent) -> Boolean = { true }
    /** batas panjang antrian keseluruhan. */
    var maxQueue: Int = 10
    /** batas lagu per user dalam antrian. */
    var perUser: Int = 2
    /** kompensasi offset sinkron lirik per judul (manual, ±ms). */
    val offsets = mutableMapOf<String, Long>()

    fun init(context: Context) {
        ctx = context.applicationContext
        scope.launch {
            while (true) {
                delay(250)
                val mp = player
                if (mp != null) {
                    // Musik dari YouTube — posisi dari MediaPlayer.
                    runCatching {
                        // currentPosition can throw once the player has been released, so a failed
                        // read is skipped.
                        _state.update { it.copy(positionMs = mp.currentPosition.toLong()) }
                    }
                } else {
                    // Tidak ada lagu YouTube — coba tangkap musik yang diputar di HP.
                    phoneSong()
                }
            }
        }
    }

    private fun ensureNewPipe() {
        if (!inited) {
            NewPipe.init(OkDownloader)
            inited = true
        }
    }

    fun handleChat(e: LiveEvent): Boolean {
        val t = e.comment.trim().lowercase()
        when {
            t.startsWith("!play ") -> {
                if (!allowed(e)) { say("@${e.nickname} belum boleh request lagu"); return true }
                val st = _state.value
                if (st.queue.size >= maxQueue) { say("Antrian penuh"); return true }
                if (st.queue.count { it.requester == e.nickname } >= perUser) {
                    say("@${e.nickname} maks. $perUser lagu di antrian")
                    return true
                }
                // The "!play " prefix is 6 ASCII characters, so cutting the trimmed original at 6
                // keeps the query's own casing. "!PLAY Hello" searches "Hello".
                request(e.comment.trim().substring(6).trim(), e.nickname)
            }
            t == "!skip" || t == "!next" -> next()
            t == "!stop" -> stop()
            else -> return false
        }
        return true
    }

    private fun say(m: String) {
        Log.i("SongRequest", m)
        _state.update { it.copy(message = m) }
    }

    /** Cari lagu di YouTube (NewPipe), durasi 30 dtk–10 menit, lalu antri. */
    fun request(query: String, requester: String) = scope.launch {
        runCatching {
            ensureNewPipe()
            val search = ServiceList.YouTube.getSearchExtractor(query)
            search.fetchPage()
            val hit = search.initialPage.items
                .filterIsInstance<StreamInfoItem>()
                .firstOrNull { it.duration in 30..600 }
                ?: error("Lagu tidak ditemukan (atau lebih dari 10 menit)")
            // Pisahkan "Artis - Judul" bila format YouTube memakainya; kalau tidak,
            // pakai nama channel sebagai artis dan judul apa adanya.
            val (artist, title) = splitTitle(hit.name, hit.uploaderName ?: "")
            val song = Song(title, artist, hit.url, hit.duration, requester)
            _state.update {
                it.copy(queue = it.queue + song, message = "♪ ${song.title} ditambahkan oleh @$requester")
            }
            // Playback starts only when no song of its own is current: a song whose stream is
            // still being resolved has no player yet.
            if (_state.value.now?.fromPhone != false) next()
        }.onFailure {
            Log.w("SongRequest", "search", it)
            say(it.message ?: "Gagal mencari lagu")
        }
    }

    /** Bersihkan sufiks "(Official Video)" lalu pisahkan "Artis - Judul" bila ada. */
    private fun splitTitle(raw: String, uploader: String): Pair<String, String> {
        val cleaned = raw
            .replace(Regex("""\s*[\(\[].*?(official|video|lyric|audio|mv|hd).*?[\)\]]""", RegexOption.IGNORE_CASE), "")
            .trim()
        val idx = cleaned.indexOf(" - ")
        // idx > 0 means a title that starts with " - " does not give an empty artist.
        return if (idx > 0) {
            cleaned.substring(0, idx).trim() to cleaned.substring(idx + 3).trim()
        } else {
            // "Band - Topic" becomes artist "Band".
            uploader.removeSuffix(" - Topic").trim() to cleaned
        }
    }

    fun next(): kotlinx.coroutines.Job = scope.launch {
        // The old player is released before the next one is created.
        stopPlayer()
        val st = _state.value
        // An empty queue clears the current song and its lyrics.
        val song = st.queue.firstOrNull() ?: run {
            _state.update { it.copy(now = null, lyrics = emptyList(), lyricsNote = "") }
            return@launch
        }
        _state.update {
            it.copy(now = song, positionMs = 0, queue = it.queue.drop(1),
                lyrics = emptyList(), lyricsNote = "Mencari lirik…")
        }

        // Lirik (LRCLIB) dicari paralel dengan pemutaran audio.
        loadLyrics(song)
        runCatching {
            ensureNewPipe()
            val info = StreamInfo.getInfo(ServiceList.YouTube, song.url)
            val audio = info.audioStreams
                .filter { it.content.isNotBlank() }
                .maxByOrNull { it.averageBitrate }
                ?: error("Audio lagu dibatasi YouTube")
            // The player is built on the main thread so its callbacks run on the main looper; the
            // IO threads have no looper.
            withContext(Dispatchers.Main) {
                // A song skipped while its stream was resolved gets no player.
                if (_state.value.now !== song) return@withContext
                player = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    setDataSource(audio.content)
                    val v = volume()
                    setVolume(v, v)
                    setOnCompletionListener { next() }
                    // Returning true marks the error as handled, so the completion listener does
                    // not also fire and call next() a second time.
                    setOnErrorListener { _, _, _ -> next(); true }
                    // prepareAsync() does not block; playback starts only once the stream is
                    // prepared.
                    setOnPreparedListener { it.start() }
                    prepareAsync()
                }
            }
        }.onFailure {
            Log.w("SongRequest", "play", it)
            say("Lagu dilewati: ${it.message}")
            // A song that cannot be played is skipped. This repeats until one plays or the queue
            // is empty.
            next()
        }
    }

    fun stop() {
        stopPlayer()
        // Stopping resets all state, including the queue and lyrics.
        _state.value = SongState(message = "Lagu dihentikan, antrian dikosongkan")
    }

    /** Terapkan ulang volume musik. */
    fun applyVolume() {
        val v = volume()
        runCatching { player?.setVolume(v, v) }
    }

    private fun stopPlayer() {
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
    }

    // ===== Lirik tersinkron dari LRCLIB (tanpa kunci) =====

    private fun loadLyrics(song: Song) = scope.launch {
        runCatching {
            // Duration is left out when it is unknown (0 or less).
            val durParam = if (song.durationSec > 0) "&duration=${song.durationSec}" else ""
            // The JVM property "velveria.lrclib" points runs and tests at another LRCLIB host.
            val url = System.getProperty("velveria.lrclib", "https://lrclib.net") + "/api/get?track_name=${enc(song.title)}" +
                "&artist_name=${enc(song.artist)}$durParam"
            val req = Request.Builder().url(url).header("User-Agent", "VelveriaLive/1.0").build()
            val synced = http.newCall(req).execute().use { r ->
                if (r.code == 404) null else r.body?.string()
            }
            if (synced == null) {
                // The result is applied only if this song is still current, so a slow reply for an
                // earlier song cannot overwrite a newer one.
                _state.update { if (it.now == song) it.copy(lyricsNote = "Lirik tersinkron tidak ditemukan di LRCLIB") else it }
                return@launch
            }
            val lrc = json.parseToJsonElement(synced).jsonObject["syncedLyrics"]
                ?.jsonPrimitive?.content ?: ""
            val lines = parseLrc(lrc)
            _state.update {
                if (it.now?.title == song.title)
                    it.copy(lyrics = lines, lyricsNote = if (lines.isEmpty()) "Lirik tersinkron tidak ada" else "")
                else it
            }
        }.onFailure {
            _state.update { if (it.now == song) it.copy(lyricsNote = "LRCLIB belum tersambung") else it }
        }
    }

    fun parseLrc(lrc: String): List<LyricLine> = lrc.lines().mapNotNull { line ->
        val m = Regex("""^\[(\d+):(\d+(?:\.\d+)?)\](.*)$""").find(line.trim()) ?: return@mapNotNull null
        // "[01:23.45]" gives 1 × 60000 + 23.45 × 1000 = 83450 ms. Lines without a leading
        // timestamp are dropped, and only the first timestamp on a line is read.
        val ms = m.groupValues[1].toLong() * 60_000 + (m.groupValues[2].toDouble() * 1000).toLong()
        LyricLine(ms, m.groupValues[3].trim())
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Indeks baris lirik aktif untuk posisi sekarang (kompensasi offset manual). */
    fun currentLine(s: SongState = _state.value): Int {
        val off = offsets[s.now?.title ?: ""] ?: 0L
        val pos = s.positionMs + off
        // With offset +500 and position 10000, lines up to 10500 count. The result is -1 before
        // the first line or when there are no lyrics.
        return s.lyrics.indices.lastOrNull { s.lyrics[it].timeMs <= pos } ?: -1
    }

    // ===== Baca musik yang sedang diputar di HP (MediaSession yang aktif) =====

    private var lastPhoneTitle = ""

    private fun phoneSong() {
        // Hanya jalan kalau belum ada lagu dari YouTube yang diputar.
        if (_state.value.now != null && !_state.value.now!!.fromPhone) return
        val ctrl = activeController() ?: return
        val meta = ctrl.metadata ?: return
        val title = meta.getString(MediaMetadata.METADATA_KEY_TITLE) ?: return
        val artist = meta.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""
        val ps = ctrl.playbackState
        val pos = if (ps == null) 0L else {
            val base = ps.position
            if (ps.state == PlaybackState.STATE_PLAYING)
                // Position is extrapolated from the last update. Position 60000, 2000 ms since the
                // update and speed 1.0 give 62000.
                base + ((SystemClock.elapsedRealtime() - ps.lastPositionUpdateTime) * ps.playbackSpeed).toLong()
            else base
        }
        // Lyrics are fetched when the title changes or no song is shown; the same title playing on
        // keeps its current lyrics.
        if (title != lastPhoneTitle || _state.value.now == null) {
            lastPhoneTitle = title
            val song = Song(
                title = title,
                artist = artist,
                url = "",
                durationSec = meta.getLong(MediaMetadata.METADATA_KEY_DURATION) / 1000,
                fromPhone = true,
            )
            _state.update { it.copy(now = song, lyrics = emptyList(), lyricsNote = "Mencari lirik…") }
            loadLyrics(song) // lirik juga untuk musik dari HP
        }
        _state.update { it.copy(positionMs = pos) }
    }

    private fun activeController(): MediaController? = runCatching {
        val msm = ctx.getSystemService(MediaSessionManager::class.java)
        // Only the first session that is playing is used. Without notification access this throws,
        // and the caller gets null.
        msm.getActiveSessions(ComponentName(ctx, MediaListener::class.java))
            .firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
    }.getOrNull()

    /** True kalau izin akses notifikasi sudah diberikan (dibutuhkan untuk baca musik HP). */
    fun notificationAccess(): Boolean {
        val flat = Settings.Secure.getString(
            ctx.contentResolver, "enabled_notification_listeners")
        // This checks whether the package name appears anywhere in the stored listener list.
        return flat?.contains(ctx.packageName) == true
    }
}
