/*
 * Prefetches videos for a live event's user in the background and keeps them as in-memory byte
 * streams that a media player can read while the download is still running. prepare keys each
 * request by user, event time and part, and gets the account's video list through pool, which
 * caches it. It picks the next video with a per-account cursor and opens a Stream, whose fetch
 * runs on the shared IO scope. Stream guards a growing byte array with its own lock, and
 * MemorySource blocks on that lock until the bytes it needs arrive. sweep runs on every open and
 * prunes finished streams by idle time and total size.
 */
package com.velveria.live.overlay

import android.media.MediaDataSource
import android.os.SystemClock
import android.util.Log
import com.velveria.live.app
import com.velveria.live.data.AccountRepo
import com.velveria.live.events.LiveEvent
import com.velveria.live.events.http
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Mempersiapkan video TikTok di latar belakang.
 *
 * Video diunduh ke memori sebagai [Stream] dan diputar lewat [MemorySource],
 * sehingga pemutar bisa mulai membaca sebelum unduhan selesai.
 */
object TikTokVideos {

    val headers = mapOf(
        "User-Agent" to
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
    )
    /**
     * Cap of 80 MiB for one video, checked against both the declared length and the bytes actually
     * received.
     */
    private const val MAX_STREAM_BYTES = 80L * 1024 * 1024
    /**
     * If a candidate is still pending when this wait ends, it has not failed, so prepare returns
     * it anyway.
     */
    private const val HEADERS_WAIT_MS = 4_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    class Clip(val video: AccountRepo.TikTokVideo, val url: String, val poolSize: Int)

    init {
        // Clears an on-disk cache directory when the object is first used, since videos are now
        // held only in memory.
        scope.launch {
            runCatching { File(app.cacheDir, "tiktok-video").deleteRecursively() }
        }
    }

    private val pools = ConcurrentHashMap<String, Pool>()
    /**
     * Loads in flight per account, so concurrent callers share one request; it is a plain HashMap,
     * so every access synchronizes on it.
     */
    private val poolLoads = HashMap<String, Deferred<List<AccountRepo.TikTokVideo>?>>()
    private class Pool(val videos: List<AccountRepo.TikTokVideo>, val at: Long)

    /** Putaran per akun; tiap panggilan berikutnya mendapat video berikutnya. */
    private val cursor = HashMap<String, Int>()

    private fun key(e: LiveEvent, part: Int): String = "${e.user.lowercase()}|${e.time}|$part"
    /**
     * Insertion order puts the oldest key first, which is the one trimmed once more than 20 are
     * held.
     */
    private val prepared = LinkedHashMap<String, Deferred<Clip?>>()


    /**
     * Repeat calls with the same key get the same Deferred. Up to three videos are tried in cursor
     * order; with 5 videos and the cursor at 4, indexes 4, 0 and 1 are tried. The cursor advances
     * even past failed candidates.
     */
    fun prepare(e: LiveEvent, part: Int = 0): Deferred<Clip?> = synchronized(prepared) {
        prepared.getOrPut(key(e, part)) {
            scope.async {
                val id = e.user.removePrefix("@").lowercase()
                if (id.isBlank()) return@async null
                val list = pool(id)
                if (list.isEmpty()) return@async null
                repeat(minOf(3, list.size)) {
                    val idx = synchronized(cursor) {
                        val i = cursor[id] ?: 0
                        cursor[id] = i + 1
                        i
                    }
                    val v = list[idx % list.size]
                    val s = open(v.url)
                    s.await(HEADERS_WAIT_MS) { s.started || s.done || s.failed }
                    if (!s.failed) return@async Clip(v, v.url, list.size)
                }
                null
            }.also {
                prepared[key(e, part)] = it
                // Trimming only forgets the Deferred; a running job keeps going.
                while (prepared.size > 20) prepared.remove(prepared.keys.first())
            }
        }
    }

    private suspend fun pool(id: String): List<AccountRepo.TikTokVideo> {
        // Lists of 10 or more videos stay fresh for 15 minutes, shorter lists for one minute.
        pools[id]?.let { cached ->
            val ttl = if (cached.videos.size >= 10) 15L * 60_000 else 60_000L
            if (System.currentTimeMillis() - cached.at < ttl) return cached.videos
        }
        val load = synchronized(poolLoads) {
            poolLoads[id] ?: scope.async {
                // Any exception from the load becomes null here rather than failing the awaiting
                // callers.
                runCatching { app.account.tiktokVideos(id) }.getOrNull()
            }.also { created ->
                poolLoads[id] = created
                // The entry is removed only if it is still this load, so a newer load is never
                // dropped.
                created.invokeOnCompletion {
                    synchronized(poolLoads) {
                        if (poolLoads[id] === created) poolLoads.remove(id)
                    }
                }
            }
        }
        load.await()?.let {
            pools[id] = Pool(it, System.currentTimeMillis()); return it
        }
        // If the load failed, a stale cached list is used whatever its age; otherwise the result
        // is empty.
        return pools[id]?.videos ?: emptyList()
    }


    /**
     * Returns a stream that has not failed, even if it is still downloading.
     */
    fun stream(url: String): Stream? = streams[url]?.takeIf { !it.failed }

    private fun open(url: String): Stream {
        // The lock keeps two callers for one URL from both launching a fetch.
        synchronized(streams) {
            sweep()
            val cached = streams[url]?.takeIf { !it.failed }
            if (cached != null) {
                // Refreshing lastUse keeps a reused stream from being swept as idle.
                cached.lastUse = SystemClock.uptimeMillis()
                return cached
            }
            val created = Stream(url)
            streams[url] = created
            scope.launch { fetch(created) }
            return created
        }
    }

    private val streams = ConcurrentHashMap<String, Stream>()

    class Stream(val url: String) {
        @Volatile
        var started = false
        @Volatile
        var done = false
        @Volatile
        var failed = false
        @Volatile
        var written = 0L
        @Volatile
        var total = -1L
        @Volatile
        var lastUse = SystemClock.uptimeMillis()
        private var data = ByteArray(0)
        private val lock = Object()

        fun append(b: ByteArray, n: Int) {
            synchronized(lock) {
                val need = written + n
                if (need > data.size) {
                    // The buffer at least doubles and is at least 256 KiB, capped at
                    // MAX_STREAM_BYTES; a 300 KiB buffer that needs 310 KiB grows to 600 KiB.
                    val size = maxOf(need, maxOf(data.size * 2L, 256L * 1024))
                        .coerceAtMost(MAX_STREAM_BYTES)
                        .toInt()
                    data = data.copyOf(size)
                }
                System.arraycopy(b, 0, data, written.toInt(), n)
                written = need
                lock.notifyAll()
            }
        }
        fun start(len: Long) {
            synchronized(lock) {
                total = len
                // A known length within the cap is preallocated, so append never reallocates. An
                // unknown length (-1) or zero leaves the buffer to grow.
                if (len in 1..MAX_STREAM_BYTES) data = ByteArray(len.toInt())
                started = true
                lock.notifyAll()
            }
        }
        fun finish(ok: Boolean) {
            synchronized(lock) {
                if (ok) done = true else failed = true
                lock.notifyAll()
            }
        }
        // Each notifyAll from append, start or finish wakes this loop, and it also rechecks at
        // least every 250 ms. It returns false on timeout.
        fun await(ms: Long, cond: () -> Boolean): Boolean {
            val deadline = SystemClock.uptimeMillis() + ms
            synchronized(lock) {
                while (!cond()) {
                    val left = deadline - SystemClock.uptimeMillis()
                    if (left <= 0) return false
                    lock.wait(left.coerceAtMost(250))
                }
                return true
            }
        }
        fun read(pos: Long, out: ByteArray, off: Int, size: Int): Int {
            synchronized(lock) {
                lastUse = SystemClock.uptimeMillis()
                val ready = written - pos
                // -1 means no bytes yet at pos; MemorySource waits before reading, so here it
                // marks the end of the data.
                if (ready <= 0) return -1
                val count = minOf(size.toLong(), ready).toInt()
                System.arraycopy(data, pos.toInt(), out, off, count)
                return count
            }
        }
    }

    class MemorySource(private val s: Stream) : MediaDataSource() {
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (size <= 0) return 0
            // Waits up to 20 s for bytes at position. It returns -1 on timeout, or once the stream
            // is done or failed with nothing left.
            if (!s.await(20_000) { s.written > position || s.done || s.failed }) return -1
            return s.read(position, buffer, offset, size)
        }
        override fun getSize(): Long {
            s.await(20_000) { s.started || s.failed || s.done }
            // Once the stream is complete, the real byte count is reported; before that, the
            // declared length, which is -1 when unknown.
            return if (s.done) s.written else s.total
        }
        override fun close() {}
    }

    private fun fetch(s: Stream) {
        runCatching {
            val req = Request.Builder().url(s.url).apply {
                headers.forEach { (k, v) -> header(k, v) }
            }.build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) error("HTTP ${r.code}")
                val body = r.body ?: error("kosong")
                val total = body.contentLength()
                if (total > MAX_STREAM_BYTES) error("video terlalu besar")
                s.start(total)
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        // Actual bytes are checked too, because contentLength can be -1.
                        if (s.written + n > MAX_STREAM_BYTES) error("video terlalu besar")
                        s.append(buffer, n)
                    }
                }
            }
            // Bodies under 10,000 bytes count as failures.
            if (s.written < 10_000) error("data video terlalu kecil")
        }.onFailure { Log.w("TikTokVideos", "video gagal dibaca: ${it.message}") }.also {
            // finish wakes every waiter. A failed stream is removed only if the map still holds
            // this instance.
            s.finish(it.isSuccess)
            if (it.isFailure) streams.remove(s.url, s)
        }
    }

    private fun sweep() {
        val now = SystemClock.uptimeMillis()
        // Finished streams that have been idle for more than 90 s are dropped.
        streams.entries.removeIf { (_, s) -> (s.done || s.failed) && now - s.lastUse > 90_000 }
        var total = streams.values.sumOf { it.written }
        // Least recently used streams go first, but only finished ones, so downloads in progress
        // survive even above 160 MiB.
        streams.values.sortedBy { it.lastUse }.forEach { s ->
            if (total > 160L * 1024 * 1024 && s.done) {
                streams.remove(s.url, s)
                total -= s.written
            }
        }
    }
}
