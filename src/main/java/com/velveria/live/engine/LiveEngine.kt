package com.velveria.live.engine

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log
import com.velveria.live.app
import com.velveria.live.data.ConnectionConfig
import com.velveria.live.data.Element
import com.velveria.live.data.ElementGroup
import com.velveria.live.data.ElementKind
import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.data.Reveal
import com.velveria.live.data.Scene
import com.velveria.live.data.SessionRecord
import com.velveria.live.data.Store
import com.velveria.live.data.VideoTier
import com.velveria.live.events.Backend
import com.velveria.live.events.Connector
import com.velveria.live.events.DonationConnector
import com.velveria.live.events.EventHub
import com.velveria.live.events.FacebookConnector
import com.velveria.live.events.KickConnector
import com.velveria.live.events.LiveEvent
import com.velveria.live.events.TikTokConnector
import com.velveria.live.events.TwitchConnector
import com.velveria.live.events.YouTubeConnector
import com.velveria.live.interaction.InteractionService
import com.velveria.live.overlay.MediaHub
import com.velveria.live.overlay.TikTokVideos
import com.velveria.live.songs.SongRequest
import com.velveria.live.stream.DeviceProfile
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive

/**
 * Mesin live: menghubungkan event dari konektor ke tampilan overlay,
 * suara, TTS, dan langkah interaksi.
 */
class LiveEngine(private val ctx: Context, val store: Store, val hub: EventHub) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val backend: () -> Backend = { Backend(store.value.backendUrl, store.value.backendToken) }
    val connectors: Map<Platform, Connector> = listOf(
        TikTokConnector(hub, backend),
        YouTubeConnector(hub),
        TwitchConnector(hub),
        KickConnector(hub),
        FacebookConnector(hub),
        DonationConnector(hub, backend),
    ).associateBy { it.platform }

    // === TAMPILAN overlay aktif =========================================
    private val _shows = MutableStateFlow<Map<String, ActiveShow>>(emptyMap())
    val shows = _shows.asStateFlow()
    private val _status = MutableStateFlow(LiveStatus())
    val status = _status.asStateFlow()
    fun updateStatus(block: (LiveStatus) -> LiveStatus) = _status.update(block)
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var voiceToggle = false
    private val players = mutableListOf<MediaPlayer>()

    /** Pemicu yang datang saat elemen itu sedang tampil, ditayangkan begitu elemen bebas. */
    private val pending = LinkedHashMap<String, LiveEvent>()
    private val videoQueues = LinkedHashMap<String, ArrayDeque<LiveEvent>>()
    /** Elemen yang gambar/videonya sedang dipersiapkan. */
    internal val waitingFace = mutableSetOf<String>()

    /** Ringkasan sesi terakhir. */
    private val _lastSession = MutableStateFlow<SessionSummary?>(null)
    val lastSession = _lastSession.asStateFlow()

    /** Musik latar siaran: elemen AUDIO terlihat tanpa trigger aktif,
     * diputar selama LIVE, berhenti sendiri waktu selesai. */
    internal var backsoundOn = false

    /** Id adegan yang editornya TERBUKA (null = tutup); pemicunya ikut dijalankan. */
    @Volatile var editingSceneId: String? = null
    private val backsound = LinkedHashMap<String, MediaPlayer>()

    /**
     * Platforms without a connector are ignored.
     */
    fun connect(p: Platform) {
        val c = connectors[p] ?: return
        c.start(store.connection(p))
    }

    fun disconnect(p: Platform) = connectors[p]?.stop()

    /** Hubungkan semua koneksi yang ditandai otomatis saat mulai live. */
    fun connectAuto() {
        store.value.connections.filter { it.autoAtGoLive }.forEach { connect(it.platform) }
    }

    fun disconnectAll() {
        connectors.values.forEach { it.stop() }
    }

    /**
     * The config is saved first because connect reads it back through store.connection.
     */
    fun saveAndConnect(c: ConnectionConfig) {
        store.saveConnection(c)
        connect(c.platform)
    }

    fun finishSession(endReason: String = "Diakhiri") {
        val st = _status.value
        if (st.startedAt == 0L) return
        val s = hub.stats.value
        val rec = SessionRecord(
            st.startedAt,
            System.currentTimeMillis() - st.startedAt,
            (store.scene(store.value.live.sceneId) ?: store.activeScene)
                ?.name.orEmpty(),
            st.destinations.keys.map { it.label },
            st.info,
            s.gifts, s.coins, s.likes, s.follows,
            s.shares, s.chats, s.peakViewers,
            s.donationTotal, s.top(1).firstOrNull()?.nickname ?: "",
            st.droppedFrames, endReason,
        )
        // The newest session goes first and only 30 are kept.
        store.edit { it.copy(
            sessions = (listOf(rec) + it.sessions).take(30),   // 30 sesi terakhir tersimpan
            boardScores = s.scores)                            // trofi akumulatif
        }
        // Diagnostik — hanya jika pengguna mengizinkan: ringkasan sesi + RAM & kelas HP.
        if (store.value.profile.diagnostics) {
            scope.launch(Dispatchers.IO) {
                val dp = DeviceProfile.get(ctx)
                val payload = """{"brand":"${Build.MANUFACTURER}","model":"${Build.MODEL}","android":${Build.VERSION.SDK_INT},"ramMb":${dp.totalRamMb},"class":"${dp.phoneClass}","durationMs":${rec.durationMs},"info":${JsonPrimitive(rec.info)},"dropped":${rec.droppedFrames},"perf":${JsonPrimitive(st.perf)},"end":${JsonPrimitive(rec.endReason)}}"""
                runCatching { app.account.sendDiagnostics(payload) }
            }
        }
        _lastSession.value = SessionSummary(System.currentTimeMillis() - st.startedAt,
            s.gifts, s.coins, s.follows, s.likes, s.peakViewers, s.chats,
            s.donationTotal, s.top(1).firstOrNull()?.nickname ?: "")
        _status.update { it.copy(startedAt = 0L) }
        stopBacksound()
        if (store.value.overlay.interactionOffAfterLive) InteractionService.instance?.disableSelf()
    }

    /** Mulai rekap sesi baru: hitungan nol (trofi dibawa kecuali diatur reset tiap live), tampilan lama ditutup, musik latar dinyalakan. */
    fun beginSession() {
        hub.resetSession(if (store.value.boardResetEachLive) emptyMap() else store.value.boardScores)
        clearShows()
        // The flag must be set before syncing, or no background player would start.
        backsoundOn = true
        syncBacksound()
    }

    /** Buat/berhentikan player musik latar sesuai elemen-elemen AUDIO aktif di adegan siaran. */
    fun syncBacksound() {
        val active = if (backsoundOn) store.activeScene
            ?.elements?.filter { it.kind == ElementKind.AUDIO && it.visible && !it.trigger.enabled && it.imageUri.isNotBlank() }.orEmpty()
        else emptyList()
        val keep = active.map { it.id }.toSet()
        // hentikan yang sudah tidak aktif
        backsound.keys.filter { it !in keep }.forEach { id ->
            backsound.remove(id)?.let { runCatching { it.stop(); it.release() } }
        }
        // buat yang belum berputar
        active.forEach { el ->
            val vol = (el.volume / 100f) * (store.value.soundVolume / 100f)
            val existing = backsound[el.id]
            // An existing player only gets its volume updated; a changed uri or loop setting for
            // the same id takes effect only after it is removed and recreated.
            if (existing != null) {
                existing.setVolume(vol, vol)
                return@forEach
            }
            // A player that fails to prepare is released and not stored, so it is retried on the
            // next store change.
            val p = MediaPlayer()
            runCatching {
                p.setAudioAttributes(android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build())
                p.setDataSource(ctx, Uri.parse(el.imageUri))
                p.isLooping = el.loop
                p.setVolume(vol, vol)
                p.prepare()
                p.start()
                backsound[el.id] = p
            }.onFailure { p.release() }
        }
    }

    /** Hentikan musik latar. */
    fun stopBacksound() {
        backsoundOn = false
        syncBacksound()
    }

    /** Kosongkan papan skor (tersimpan + sesi berjalan). */
    fun clearBoard() {
        store.edit { it.copy(boardScores = emptyMap()) }
        hub.resetSession(emptyMap())
    }

    /** Kirim event contoh untuk menguji pemicu. */
    fun sendTest(type: EventType) {
        val u = listOf("raka_gaming", "sinta.id", "budi99", "nadia_x", "Dimas").random()
        val ev = when (type) {
            EventType.CHAT -> LiveEvent(type, Platform.TEST, u, u,
                comment = listOf("mantap bang!", "gas terus \uD83D\uDD25", "halo kak \uD83D\uDC4B").random())
            EventType.GIFT -> LiveEvent(type, Platform.TEST, u, u,
                gift = listOf("Rose", "Mawar", "Galaxy", "Lion").random(),
                count = (1..10).random(),
                coins = listOf(1L, 5L, 99L).random())
            EventType.LIKE -> LiveEvent(type, Platform.TEST, u, u, count = (5..30).random())
            EventType.DONATION -> LiveEvent(type, Platform.TEST, u, u,
                comment = "Semangat live-nya!", gift = "saweria",
                coins = listOf(5000L, 10000L, 50000L).random())
            EventType.VIEWERS -> LiveEvent(type, Platform.TEST, "", viewers = (50..900).random())
            else -> LiveEvent(type, Platform.TEST, u, u)
        }
        hub.emit(ev)
    }

    init {
        // Pemicu event: tiap event masuk → tampilan, TTS, permintaan lagu.
        scope.launch { hub.events.collect { e -> onEvent(e) } }
        // Saat data berubah: sesuaikan musik latar.
        scope.launch { store.state.collect { syncBacksound() } }
        // These read current settings on each call, not a snapshot.
        SongRequest.volume = { store.value.soundVolume / 100f }
        SongRequest.allowed = { s -> !store.value.songFollowersOnly || hub.isFollowed(s) }
        scope.launch {
            while (isActive) {
                // Every 250 ms, video end times are synced first, then expired shows are closed
                // and held triggers started.
                delay(250L); syncVideoShows(); expireShows()
            }
        }
    }

    // === Pemicu event ====================================================
    private val neuralQueue = kotlinx.coroutines.channels.Channel<String>(20)

    /** Antrean TTS neural: sintesis di backend lalu diputar satu per satu; gagal → suara di HP. */
    private val neuralJob: Job = scope.launch(Dispatchers.IO) {
        // Texts play strictly one after another: the next synthesis starts only after playback
        // completes, fails, or 30 s pass.
        for (text in neuralQueue) {
            val ov = store.value.overlay
            val voice = when (ov.ttsVoice) {
                "GADIS" -> "id-ID-GadisNeural"
                "ARDI" -> "id-ID-ArdiNeural"
                else -> {
                    // bergantian antar-kalimat
                    voiceToggle = !voiceToggle
                    if (voiceToggle) "id-ID-GadisNeural" else "id-ID-ArdiNeural"
                }
            }
            val audio = runCatching {
                NeuralTts.synthesize(store.value.backendUrl, store.value.backendToken, text, voice, ov.ttsRate)
            }.getOrNull()
            if (audio == null) {
                withContext(Dispatchers.Main) { speakPhone(text) }
                continue
            }
            // One cache file is overwritten for each text.
            val file = File(ctx.cacheDir, "tts.mp3")
            file.writeBytes(audio)
            val done = CompletableDeferred<Unit>()
            withContext(Dispatchers.Main) { NeuralPlaybackJob(this@LiveEngine, file, done).play() }
            withTimeoutOrNull(30_000) { done.await() }
        }
    }

    internal fun onEvent(e: LiveEvent) {
        val scene = store.activeScene ?: return
        if (e.type == EventType.CHAT && scene.elements.any { it.kind == ElementKind.SONG_REQUEST && it.visible }) SongRequest.handleChat(e)
        // Pemicu elemen dijalankan dari adegan AKTIF dan adegan yang sedang diedit.
        listOfNotNull(scene, editingSceneId?.let { store.scene(it) }).distinctBy { it.id }.forEach { s -> triggerScene(s, e) }
        // TTS otomatis, kecuali sudah ada elemen dengan templat TTS yang cocok.
        val ov = store.value.overlay
        if (ov.ttsEnabled && e.type in ov.ttsEvents) {
            // Only the active scene's elements can suppress the default speech; the editor scene
            // cannot.
            val spoken = scene.elements.any { it.trigger.ttsTemplate.isNotBlank() && it.trigger.matches(e, hub.isFollowed(e)) }
            if (!spoken) speak(defaultSpeech(e))
        }
    }

    private fun triggerScene(scene: Scene, e: LiveEvent) {
        // Grouped elements fire only through their group, and bubbles are never triggered here.
        scene.elements.filter { it.groupId.isBlank() && it.trigger.enabled && it.kind != ElementKind.BUBBLE && it.trigger.matches(e, hub.isFollowed(e)) }.forEach { el ->
            if (el.kind == ElementKind.TIKTOK_VIDEO) {
                if (videoEligible(el, e)) {
                    // Siapkan klip lebih awal, lalu antrekan bila baris sedang sibuk.
                    TikTokVideos.prepare(e)
                    if (!offerVideo(el, e)) show(el, e)
                }
            } else {
                if (!offerBusy(el.id, e, el.trigger.showSeconds)) show(el, e)
            }
        }
        scene.groups.filter { it.trigger.enabled && it.trigger.matches(e, hub.isFollowed(e)) }.forEach { g ->
            if (!offerBusy("g:${g.id}", e, g.trigger.showSeconds)) showGroup(scene, g, e)
        }
    }

    // === Antrean bergiliran ==============================================
    /** Tahan elemen yang masih tampil; true = dimasukkan ke antrean, false = tampil seperti biasa. */
    private fun offerBusy(key: String, e: LiveEvent, showSeconds: Int): Boolean {
        val cur = _shows.value[key]
        val now = System.currentTimeMillis()
        // Tahan ketika sedang tampil atau masih menunggu gambar.
        if ((cur != null && cur.until > now) || key in waitingFace) {
            val curEv = cur?.event
            // The same user sending the same gift again while it shows is merged into the visible
            // show, not queued. Counts add up, coins keep the larger value, and the end time only
            // moves later. Example: Rose ×3 then Rose ×2 shows as Rose ×5.
            if (cur != null && curEv != null && e.type == EventType.GIFT && curEv.type == EventType.GIFT && curEv.user == e.user && curEv.gift == e.gift) {
                // Hadiah sama dari pengguna yang sama: gabungkan jumlah + koin, perpanjang tampilan.
                val merged = curEv.copy(count = curEv.count + e.count, coins = maxOf(curEv.coins, e.coins))
                val until = kotlin.math.max(cur.until, now + showSeconds * 1000L)
                _shows.update { it + (key to cur.copy(event = merged, until = until)) }
                return true
            }
            // Only one held event per key: a newcomer replaces the held one only when it outranks
            // it.
            pending[key] = pending[key]?.let { if (outranks(e, it)) e else it } ?: e
            // Antrean lebih penting dari yang tampil: persingkat tampilan yang sedang berjalan.
            val nxt = pending[key]
            // nxt is never null here because pending[key] was just set. The running show is cut
            // short, but it always keeps at least 2 s from its start and 300 ms from now, and is
            // never lengthened. Example: a show started 500 ms ago gets cap = now + 1500; one
            // started 5 s ago gets now + 300.
            if (cur != null && (curEv == null || outranks(nxt!!, curEv))) {
                val cap = kotlin.math.max(cur.start + 2000, now + 300)
                if (cap < cur.until) _shows.update { it[key]?.let { a -> it + (key to a.copy(until = cap)) } ?: it }
            }
            return true
        }
        pending.remove(key)              // bebas: bersihkan lalu tampil biasa
        return false
    }

    /** Tingkat video yang cocok dipicu kiriman ini (null = tak ada). */
    private fun videoTier(el: Element, e: LiveEvent): VideoTier? {
        // Tiers with count 0 are disabled and never chosen.
        val tiers = el.videoTiers.filter { it.count > 0 }
        // For a gift, this picks the highest tier whose minCoins the gift reaches. Example: tiers
        // 1/99/1000 and a 150-coin gift gives the 99 tier; a 0-coin gift matching no tier gives
        // null. Other event types always get the lowest tier.
        return if (e.type == EventType.GIFT) tiers.filter { e.coins >= it.minCoins }.maxByOrNull { it.minCoins }
        else tiers.minByOrNull { it.minCoins }   // selain hadiah = tingkat terendah
    }

    private fun videoEligible(el: Element, e: LiveEvent): Boolean = e.user.isNotBlank() && videoTier(el, e) != null

    /** Tahan tiket VIDEO bila baris sibuk: antrean FIFO (jika videoQueue > 0) atau satu cadangan. */
    private fun offerVideo(el: Element, e: LiveEvent): Boolean {
        val cur = _shows.value[el.id]
        val now = System.currentTimeMillis()
        if ((cur != null && cur.until > now) || el.id in waitingFace) {
            if (el.videoQueue > 0) {
                // Kiriman sama (pengguna, jenis, hadiah) digabung; panjang antrean dibatasi videoQueue.
                val q = videoQueues.getOrPut(el.id) { ArrayDeque() }
                val same = q.indexOfFirst { it.user == e.user && it.type == e.type && it.gift == e.gift }
                if (same >= 0) q[same] = q[same].copy(
                    count = q[same].count + e.count,
                    coins = maxOf(q[same].coins, e.coins))
                else if (q.size < el.videoQueue) q.addLast(e)   // luber → buang
                return true
            }
            // With videoQueue 0 there is a single held slot, resolved the same way as offerBusy.
            pending[el.id] = pending[el.id]?.let { if (outranks(e, it)) e else it } ?: e
            return true
        }
        // A free row drops both the held event and the queue, so a fresh trigger always plays
        // immediately.
        pending.remove(el.id); videoQueues.remove(el.id)
        return false   // bebas → tampil biasa
    }

    /** Tayangkan video TikTok bagian ke-`part`; bagian berikutnya disiapkan lebih dulu. */
    private fun showVideo(el: Element, e: LiveEvent, part: Int = 0) {
        // waitingFace makes offerBusy/offerVideo hold new triggers for this row until the clip
        // fetch finishes.
        waitingFace.add(el.id)  // tahan pemicu lain selama klip disiapkan
        scope.launch {
            val clip = withTimeoutOrNull(15_000) { ClipLoader(e, part).load() }
            waitingFace.remove(el.id)
            // pakai versi elemen terbaru (bisa saja diubah saat menunggu)
            val latest = store.value.scenes.firstNotNullOfOrNull { s -> s.elements.firstOrNull { it.id == el.id } } ?: el
            val tier = videoTier(latest, e)
            // If there is no clip (including a 15 s timeout) or the tier no longer matches, the
            // row moves on to the next held ticket so it does not stall.
            if (clip == null || tier == null) { nextVideo(latest); return@launch }
            Log.i("VelveriaPerf", "video TikTok @${e.user} siap ${System.currentTimeMillis() - e.time} ms setelah event (bagian ${part + 1})")
            // The number of parts is the tier count clamped to 1..10, then limited by the clips
            // available. Example: count 3 with poolSize 2 plays 2 parts.
            val total = kotlin.math.min(tier.count.coerceIn(1, 10), clip.poolSize)
            if (part + 1 < total) TikTokVideos.prepare(e, part + 1)
            val videoSec = if (clip.video.duration > 0) clip.video.duration else 60
            // Full = tayang seluruh video; selain itu dipotong ke batas tingkat. Selalu 3–600 detik.
            val showSec = (if (tier.full) videoSec else minOf(videoSec, tier.seconds)).coerceIn(3, 600)
            val now = System.currentTimeMillis()
            // until sementara (+8 detik) sampai klip benar-benar dibuka (syncVideoShows).
            _shows.update { it + (el.id to ActiveShow(e, now, now + showSec * 1000L + 8_000L,
                media = clip.url, part = part, parts = total,
                durationMs = showSec * 1000L)) }
            // The trigger sound and TTS play only with the first part, not with each later part.
            if (part == 0) {
                latest.trigger.audioUri.takeIf { it.isNotBlank() }?.let { play(it, store.value.soundVolume) }
                if (latest.trigger.ttsTemplate.isNotBlank()) speak(e.fill(latest.trigger.ttsTemplate, hub.stats.value))
            }
        }
    }

    /** Tiket VIDEO berikutnya di baris ini (cadangan dulu, lalu antrean). */
    private fun nextVideo(el: Element) {
        // The held event goes before the FIFO queue.
        val next = pending.remove(el.id) ?: videoQueues[el.id]?.removeFirstOrNull() ?: return
        show(el, next)
    }

    /** Tes video: kirim satu hadiah contoh atas nama akun tertentu. Tingkatnya
     * (hadiah) mengikuti `coins`. */
    fun sendTestVideo(uniqueId: String, coins: Int = 1) {
        // Whitespace and a leading "@" are removed; a blank name sends nothing.
        val u = uniqueId.trim().removePrefix("@"); if (u.isBlank()) return
        hub.emit(LiveEvent(EventType.GIFT, Platform.TEST, u, u,
            gift = if (coins >= 1000) "Galaxy" else if (coins >= 99) "Hati" else "Rose",
            count = 1, coins = coins.toLong().coerceAtLeast(1L)))
    }

    /** Elemen satu grup keluar bersama (satu show); ONE_BY_ONE menambah waktu per anggota. */
    private fun showGroup(scene: Scene, g: ElementGroup, e: LiveEvent) {
        val now = System.currentTimeMillis()
        val members = scene.elements.count { it.groupId == g.id }
        // Example: ONE_BY_ONE with stepMs 300 and 4 members adds 1200 ms before the show time
        // starts counting down.
        val revealMs = if (g.reveal == Reveal.ONE_BY_ONE) g.stepMs * members else 0L
        _shows.update { it + ("g:${g.id}" to ActiveShow(e, now, now + revealMs + g.trigger.showSeconds * 1000L, sticky = g.trigger.stayUntilNext)) }
        g.trigger.audioUri.takeIf { it.isNotBlank() }?.let { play(it, store.value.soundVolume) }
        if (g.trigger.ttsTemplate.isNotBlank()) speak(e.fill(g.trigger.ttsTemplate, hub.stats.value))
    }

    /** URL foto + ukuran untuk elemen ini bila elemen menampilkan wajah pengirim. */
    private fun faceFor(el: Element, e: LiveEvent): Pair<String, Int>? {
        if (e.user.isBlank()) return null
        val isFaceElement = el.kind == ElementKind.AVATAR ||
            (el.showAvatar && el.kind in setOf(ElementKind.DYNAMIC_TEXT, ElementKind.USERNAME, ElementKind.COMBO))
        if (!isFaceElement) return null
        // Only AVATAR uses the HD photo, loaded at size 360; other face elements use the small
        // photo at size 0.
        return if (el.kind == ElementKind.AVATAR && e.avatarHd.isNotBlank()) {
            e.avatarHd to 360
        } else {
            e.avatar.takeIf { it.isNotBlank() }?.let { it to 0 }
        }
    }

    /** Picu satu item: tunggu gambar pengirim dimuat LALU tampil. */
    private fun show(el: Element, e: LiveEvent) {
        if (el.kind == ElementKind.TIKTOK_VIDEO) { showVideo(el, e); return }
        val face = faceFor(el, e)
        // On a cache miss the reveal waits for the load, and the row is held meanwhile.
        if (face != null && MediaHub.remoteImage(face.first, face.second) == null) {
            if (face.second > 0) MediaHub.remoteImage(e.avatar) // muat juga foto kecil
            waitingFace.add(el.id) // tahan pemicu berikutnya selama gambar dimuat
            scope.launch { ShowWaitJob(face, e, el, this@LiveEngine).run() }
            return
        }
        reveal(el, e)
    }

    /** Reaksi: show visual + suara + TTS + langkah interaksi. */
    internal fun reveal(el: Element, e: LiveEvent) {
        val now = System.currentTimeMillis()
        _shows.update { it + (el.id to ActiveShow(e, now, now + el.trigger.showSeconds * 1000L, sticky = el.trigger.stayUntilNext)) }
        el.trigger.audioUri.takeIf { it.isNotBlank() }?.let { play(it, store.value.soundVolume) }
        if (el.kind == ElementKind.AUDIO && el.imageUri.isNotBlank())
            // Integer percent: master 80 with element 50 gives 40.
            play(el.imageUri, store.value.soundVolume * el.volume / 100)
        if (el.trigger.ttsTemplate.isNotBlank()) speak(e.fill(el.trigger.ttsTemplate, hub.stats.value))
        if (el.trigger.steps.isNotEmpty())
            // The repeat count is clamped to 1..50; without repeatPerCount the steps run once.
            InteractionService.run(el.trigger.steps, if (el.trigger.repeatPerCount) e.count.coerceIn(1, 50) else 1)
    }

    /** Sesuaikan waktu akhir video dengan saat klip benar-benar dibuka. */
    private fun syncVideoShows() {
        val targets = _shows.value.filter { it.value.media.isNotBlank() && !it.value.synced && it.value.durationMs > 0 }
        for ((id, active) in targets) {
            // The clip key is "<id>:<start>", so a newer show of the same element never picks up
            // an older clip's open time.
            val openedAt = MediaHub.clipOpenedAt("$id:${active.start}") ?: continue
            _shows.update { m ->
                val cur = m[id]
                // The start check skips a show that was replaced while the clip was opening.
                // synced stops the end time from being reset on every tick.
                if (cur != null && cur.start == active.start) m + (id to cur.copy(until = openedAt + cur.durationMs, synced = true)) else m
            }
        }
    }

    /** Kosongkan antrean dan semua tampilan aktif. */
    fun clearShows() { pending.clear(); videoQueues.clear(); _shows.value = emptyMap() }

    /** Tutup tampilan yang habis waktunya lalu tayangkan pemicu yang tertahan. */
    private fun expireShows() {
        val now = System.currentTimeMillis()
        // Sticky shows stay past their end time and close only once something is held in pending
        // for their key.
        val due = _shows.value.filter { it.value.until <= now && (!it.value.sticky || it.key in pending) }
        if (due.isEmpty()) return
        val scenes = store.value.scenes
        for ((id, active) in due) {
            // Video bertingkat: lanjut ke bagian berikutnya
            if (active.media.isNotBlank() && active.part + 1 < active.parts) {
                val el = scenes.firstNotNullOfOrNull { s -> s.elements.firstOrNull { it.id == id } }
                if (el != null) { _shows.update { it - id }; showVideo(el, active.event, active.part + 1); continue }
            }
            val next = pending.remove(id) ?: videoQueues[id]?.removeFirstOrNull()
            if (!active.sticky) _shows.update { it - id }  // sticky: tetap tampil sampai digantikan pemicu baru
            if (next == null) continue
            // Keys starting with "g:" belong to groups; every other key is an element id.
            if (id.startsWith("g:")) scenes.firstNotNullOfOrNull { s -> s.groups.firstOrNull { "g:${it.id}" == id }?.let { s to it } }
                ?.let { (s, g) -> showGroup(s, g, next) }
            else scenes.firstNotNullOfOrNull { s -> s.elements.firstOrNull { it.id == id } }?.let { show(it, next) }
        }
    }

    // === Musik + suara + TTS ==============================================
    fun play(uri: String, volume: Int) {
        val p = MediaPlayer()
        runCatching {
            p.setAudioAttributes(android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build())
            p.setDataSource(ctx, Uri.parse(uri))
            p.setVolume(volume / 100f, volume / 100f)
            // A finished player releases itself and leaves the list used by stopSounds.
            p.setOnCompletionListener { it.release(); players.remove(it) }
            p.prepare(); p.start(); players.add(p)
        }.onFailure { p.release() }
    }

    /** Matikan semua suara pemicu yang masih berputar. */
    fun stopSounds() {
        players.forEach { runCatching { it.stop(); it.release() } }
        players.clear()
    }

    /** Baca teks: suara neural dari backend bila diaktifkan, selain itu suara di HP. */
    fun speak(text: String) {
        if (text.isBlank()) return
        // Texts are cut to 200 characters.
        if (store.value.overlay.ttsNeural) { neuralQueue.trySend(text.take(200)); return }
        speakPhone(text)
    }

    internal fun speakPhone(text: String) {
        // The engine is created lazily. Until its init callback reports SUCCESS, ttsReady stays
        // false and texts are not spoken.
        val engine = tts ?: TextToSpeech(ctx) { ready ->
            ttsReady = ready == TextToSpeech.SUCCESS
            if (ready == TextToSpeech.SUCCESS) tts?.setLanguage(Locale("id", "ID"))
        }.also { tts = it }
        if (text.isBlank()) return
        // QUEUE_ADD plays after any speech already in progress.
        if (ttsReady) { engine.setSpeechRate(store.value.overlay.ttsRate); engine.speak(text.take(200), TextToSpeech.QUEUE_ADD, null, null) }
    }

    /**
     * Types not listed return "", which speak() ignores.
     */
    private fun defaultSpeech(e: LiveEvent) = when (e.type) {
        EventType.CHAT -> "${e.nickname} bilang ${e.comment}"
        EventType.GIFT -> "Terima kasih ${e.nickname} untuk ${e.count} ${e.gift}"
        EventType.FOLLOW -> "Terima kasih sudah follow, ${e.nickname}"
        EventType.MEMBER -> "Selamat datang member baru, ${e.nickname}"
        EventType.SHARE -> "${e.nickname} membagikan live"
        EventType.DONATION -> "${e.nickname} donasi ${e.coins} rupiah. ${e.comment}"
        EventType.JOIN -> "${e.nickname} bergabung"
        else -> ""
    }

    /** Panaskan mesin TTS sebelum dipakai pertama kali. */
    fun warmUpTts() { speakPhone(" ") }
}
