package com.velveria.live.overlay

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import com.velveria.live.events.http
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Every getter returns null on first use and starts a background load, so callers poll each frame.
 * Keys in pending carry a type prefix so one load per key runs at a time and releasePlayback can
 * clear them by type.
 */
object MediaHub {
    private lateinit var ctx: Context

    private val gifs = ConcurrentHashMap<String, Drawable>()
    private val videos = ConcurrentHashMap<String, VideoSource>()
    // Kamera HP per sisi (key = useFront): boleh Kam-Depan + Kam-Belakang overlay sekaligus
    private val cameras = ConcurrentHashMap<Boolean, CameraSource>()
    private val embeds = ConcurrentHashMap<String, EmbedSource>()
    /**
     * The 48 MiB limit counts bitmap bytes, not entries, because sizeOf returns
     * allocationByteCount.
     */
    private val remote = object : LruCache<String, Bitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }
    private val failed = ConcurrentHashMap<String, Long>()   // url gagal fetch -> kapan (ms)
    private val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val loader: ExecutorService = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    // Video TikTok untuk elemen CLIP, per clipId. Overlay minimize/full pakai jalur videos/cameras di atas.
    private class ClipEntry(val src: VideoSource, @Volatile var used: Long)
    private val clips = ConcurrentHashMap<String, ClipEntry>()
    private val clipSweep = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Clips not asked for in over 1500 ms are dropped. Release runs on loader so the main
            // thread never waits on it. The sweep stops rescheduling once no clips remain.
            clips.entries.filter { now - it.value.used > 1500 }.forEach { (id, e) ->
                clips.remove(id)
                loader.execute { e.src.release() }
            }
            if (clips.isNotEmpty()) main.postDelayed(this, 1000)
        }
    }
    /**
     * A cached pool lets clip opens run in parallel without queuing behind loader's two threads.
     */
    private val clipLoader: ExecutorService = Executors.newCachedThreadPool()
    private val clipAsked = ConcurrentHashMap<String, Long>() // clipId -> kapan terakhir diminta (ukur loading)
    private val clipFailed = ConcurrentHashMap<String, Long>() // clipId -> kapan gagal putar terakhir
    private val clipOpened = ConcurrentHashMap<String, Long>() // clipId -> waktu wallClock saat stream terbuka
    /**
     * Incremented after each successful remote fetch, so callers can tell that a new bitmap
     * arrived.
     */
    @Volatile var remoteVersion = 0; private set

    fun clipOpenedAt(key: String): Long? = clipOpened[key]

    fun init(context: Context) { ctx = context.applicationContext; RemoteCams.init(context) }

    /** GIF animasi: kembalikan Drawable animatable. Null kalau belum siap / pre-API28. */
    fun animated(uri: String): Drawable? {
        // ImageDecoder and AnimatedImageDrawable need API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        gifs[uri]?.let { return it }
        // The "gif:" key is never removed, so each uri is decoded at most once. A still image or a
        // failed decode keeps returning null.
        if (pending.add("gif:$uri")) loader.execute {
            runCatching {
                val d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ctx.contentResolver, Uri.parse(uri)))
                if (d is AnimatedImageDrawable) {
                    d.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                    main.post { d.start() }
                    gifs[uri] = d
                }
            }
        }
        return null
    }

    /** Video URI: kembalikan frame terbaru (Bitmap) untuk di-drawBitmap; decode di thread belakang. */
    fun video(uri: String, loop: Boolean, volume: Int): Bitmap? {
        if (uri.isBlank()) return null
        // Loop and volume are part of the key, so different settings get separate sources.
        val k = "$uri|$loop|$volume"
        videos[k]?.let { return it.frame }
        if (pending.add("vid:$k")) loader.execute {
            // A source built after releasePlayback cleared its key is released; one that replaces
            // another releases the other. A failed one frees its key after 2 s, so it is tried again.
            runCatching {
                val v = VideoSource(ctx, uri, loop, volume)
                if ("vid:$k" in pending) videos.put(k, v)?.release() else v.release()
            }.onFailure { main.postDelayed({ pending.remove("vid:$k") }, 2000L) }
        }
        return null
    }

    /**
     * Kamera HP per sisi (depan/belakang). Dibuat di thread belakang, dibebaskan lewat releaseCameras/releasePlayback.
     * Mengembalikan Triple(frame terbaru, rotasi, mirror).
     */
    fun camera(front: Boolean): Triple<Bitmap?, Int, Boolean> {
        val k = "cam:$front"
        val now = System.currentTimeMillis()
        // Bila HP sedang kirim kamera keluar, kamera overlay dilepas.
        if (CameraSendService.running) { releaseCameras(); return Triple(null, 0, front) }
        var cam = cameras[front]
        // Watchdog: bila kamera mati atau frame tak kunjung datang lebih 5 dtk sejak start, buang + susun ulang.
        if (cam != null && (cam.dead || (cam.frame == null && now - cam.createdAt > 5000L))) {
            cam.release(); cameras.remove(front); pending.remove(k)
            camRetryAt[front] = now + 2000L          // jangan respawn-spam; tunggu 2 dtk
            cam = null
        }
        // Lazy-spawn, hanya bila izin Kamera sudah diberikan.
        val permitted = ctx.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (cam == null && permitted) {
            // Backoff respawn kalau start gagal.
            val ok = now >= (camRetryAt[front] ?: 0L)
            if (ok && pending.add(k)) loader.execute {
                // On success the "cam:" key stays pending. This blocks a second spawn until the
                // watchdog or a release clears it.
                if (runCatching { cameras[front] = CameraSource(ctx, front) }.isFailure) {
                    pending.remove(k); camRetryAt[front] = System.currentTimeMillis() + 2000L
                }
            }
        }
        // With no camera, mirror falls back to front.
        return Triple(cam?.frame, cam?.rotation ?: 0, cam?.mirror ?: front)
    }
    private val camRetryAt = ConcurrentHashMap<Boolean, Long>()
    fun releaseCameras() { if(cameras.isEmpty()) return; cameras.values.forEach { it.release() }; cameras.clear(); pending.removeAll { it.startsWith("cam:") } }
    /** Izin kamera sudah ada? */
    fun cameraAllowed() = ctx.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** Halaman web (URL embed) di-render jadi frame Bitmap. */
    fun embed(url: String, w: Int, h: Int): Bitmap? {
        if (url.isBlank()) return null
        val k = "$url|$w|$h"
        embeds[k]?.let { return it.frame }
        if (pending.add("web:$k")) {
            // Unlike the other sources, this one is built on the calling thread.
            embeds[k] = EmbedSource(ctx, url, w, h)
        }
        return null
    }

    /** Gambar dari URL http(s): kembalikan bitmap cache, fetch di latar belakang sekali.
     *  maxPx>0 dipakai untuk bitmap layar (preview) supaya hemat memori. */
    fun remoteImage(url: String, maxPx: Int = 0): Bitmap? {
        if (url.isBlank()) return null
        // A failed url returns null for 60 s before it is fetched again.
        failed[url]?.let { if (System.currentTimeMillis() - it < 60_000L) return null else failed.remove(url) } // cooldown 60s biar gambar mati ga respam
        remote[url]?.let { return it }
        if (pending.add("url:$url")) loader.execute {
            val bmp = runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) null else r.body?.bytes()?.let { b ->
                        val opt = BitmapFactory.Options()
                        if (maxPx > 0) {
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(b, 0, b.size, bounds)
                            // This picks the largest power of two that keeps the short side at or
                            // above maxPx. For a short side of 1000 and maxPx 200, s becomes 4 and
                            // the short side becomes 250. If bounds decoding fails, outWidth is -1
                            // and s stays 1.
                            var s = 1; while (Math.min(bounds.outWidth, bounds.outHeight) / (s * 2) >= maxPx) s *= 2
                            opt.inSampleSize = s
                        }
                        BitmapFactory.decodeByteArray(b, 0, b.size, opt)
                    }
                }
            }.getOrNull()
            if (bmp != null) { remote.put(url, bmp); remoteVersion++ } else failed[url] = System.currentTimeMillis()
            // The key is removed on both outcomes, so a retry can happen after the cooldown.
            pending.remove("url:$url")
        }
        return null
    }

    fun releasePlayback() {
        videos.values.forEach { it.release() }; videos.clear()
        cameras.values.forEach { it.release() }; cameras.clear()
        embeds.values.forEach { it.release() }; embeds.clear()
        clips.values.forEach { it.src.release() }; clips.clear()
        // jangan clear gifs (bisa dipakai ulang) & remote (bitmap diam)
        pending.removeAll { it.startsWith("vid:") || it.startsWith("cam:") || it.startsWith("web:") }
    }

    /** Frame video TikTok untuk elemen CLIP. Dibuka di pool belakang; dilepas bila tak dipakai > 1,5 dtk. */
    fun clip(key: String, url: String, volume: Int): Bitmap? {
        val now = SystemClock.uptimeMillis()
        // Touching used keeps the entry from the sweep.
        clips[key]?.let { it.used = now; return it.src.frame }
        // Once the map passes 50 entries, requests older than 5 s are pruned.
        clipAsked.size.let { if (it > 50) clipAsked.entries.removeIf { e -> now - e.value > 5000L } }
        clipAsked[key] = now
        // Video baru saja gagal diputar: jangan coba ulang tiap frame, tunggu 1 dtk.
        clipFailed[key]?.let { if (now - it < 1000L) return null }
        if (pending.add("clip:$key")) clipLoader.execute {
            // Bila stream bisa dibaca, putar dari memori; selain itu lewat URL langsung.
            val stream = TikTokVideos.stream(url)
            val via = if (stream != null) "dari URL, sambil dibaca" else "URL langsung"
            val t0 = SystemClock.uptimeMillis()
            runCatching {
                val from = stream?.let { TikTokVideos.MemorySource(it) }
                val src = VideoSource(ctx, url, false, volume, TikTokVideos.headers, from)
                Log.i("VelveriaPerf", "video TikTok mulai ($via) dalam ${SystemClock.uptimeMillis() - t0} ms")
                // Bila sudah > 1,5 dtk sejak terakhir diminta, tak ada lagi yang butuh: lepas segera.
                val askedAt = clipAsked.remove(key) ?: SystemClock.uptimeMillis()
                if (SystemClock.uptimeMillis() - askedAt > 1500L) {
                    src.release()
                } else {
                    clips[key] = ClipEntry(src, askedAt)             // used = waktu diminta (sweep pakai ini)
                    clipOpened[key] = System.currentTimeMillis()      // waktu wallclock saat stream terbuka
                    // firstOrNull drops an arbitrary key, not the oldest, because
                    // ConcurrentHashMap keeps no order.
                    if (clipOpened.size > 40) clipOpened.keys.firstOrNull()?.let { clipOpened.remove(it) }
                }
                clipFailed.remove(key)                               // putar sukses → bersihkan tanda gagal lama
            }.onFailure {
                clipFailed[key] = SystemClock.uptimeMillis()
                if (clipFailed.size > 50) clipFailed.keys.firstOrNull()?.let { clipFailed.remove(it) }
                android.util.Log.w("MediaHub", "video TikTok gagal diputar ($via): ${it.message}")
            }
            pending.remove("clip:$key")
            // The sweep is rescheduled after every attempt, so a new clip is always watched.
            main.removeCallbacks(clipSweep); main.postDelayed(clipSweep, 1000L)
        }
        return null
    }

    fun clipsActive() = clips.isNotEmpty()
}
