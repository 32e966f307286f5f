package com.velveria.live.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Memutar video lewat MediaPlayer ke SurfaceTexture dan membaca frame-nya
 * sebagai Bitmap.
 *
 * frame bernilai null sampai frame video pertama terbaca.
 */
internal class VideoSource(
    ctx: Context,
    uri: String,
    loop: Boolean,
    volume: Int,
    /** Header untuk sumber video HTTP(S). */
    headers: Map<String, String>? = null,
    /** Sumber data kustom; dipakai sebagai ganti uri bila ada. */
    dataSource: MediaDataSource? = null,
) {
    @Volatile var frame: Bitmap? = null

    @Volatile private var released = false
    private val thread = HandlerThread("video").apply { start() }
    private val handler = Handler(thread.looper)
    private val player = MediaPlayer()
    private var gl: GlFrameReader? = null
    private var surface: Surface? = null

    // Ukuran video (sudah memperhitungkan rotasi dari metadata; diperbarui
    // juga oleh OnVideoSizeChangedListener).
    @Volatile private var vw = 0
    @Volatile private var vh = 0
    private var lastRead = 0L

    init {
        // Ukuran video dibaca dari metadata hanya untuk file lokal
        // (bukan HTTP(S) dan bukan sumber data kustom).
        val http = uri.startsWith("http://") || uri.startsWith("https://")
        // Any failure here is swallowed, and the size then comes from the size-change listener or
        // the defaults in onFrame.
        if (!http && dataSource == null) runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(ctx, Uri.parse(uri))
                val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: 0
                val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: 0
                // A 1920x1080 video with rotation 90 gives vw=1080 and vh=1920.
                val rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
                // Rotasi 90/270: tukar lebar dan tinggi.
                if (rot == 90 || rot == 270) { vw = h; vh = w } else { vw = w; vh = h }
            } finally {
                mmr.release()
            }
        }

        // GlFrameReader dibuat di thread handler; tunggu paling lama 5 detik.
        val ready = CountDownLatch(1)
        var glInitError: Throwable? = null
        // GlFrameReader is created on the handler thread, which is also where its frame callbacks
        // and its release run.
        handler.post {
            try {
                gl = GlFrameReader()
            } catch (e: Throwable) {
                glInitError = e
            }
            ready.countDown()
        }
        // A timeout counts as a failure, just like an exception thrown while creating the reader.
        if (!ready.await(5, TimeUnit.SECONDS)) {
            glInitError = glInitError ?: IllegalStateException("OpenGL video tidak siap")
        }
        val g = gl
        if (glInitError != null || g == null) {
            // release runs before throwing so the player and the handler thread do not outlive a
            // failed constructor.
            release()
            throw glInitError ?: IllegalStateException("OpenGL video gagal")
        }
        try {
            g.surfaceTexture.setOnFrameAvailableListener(
                SurfaceTexture.OnFrameAvailableListener { onFrame() },
                handler,
            )
            surface = Surface(g.surfaceTexture)
            player.setOnVideoSizeChangedListener { _, w, h ->
                if (w > 0 && h > 0) { vw = w; vh = h }
            }
            when {
                dataSource != null -> player.setDataSource(dataSource)
                http -> player.setDataSource(ctx, Uri.parse(uri), headers ?: emptyMap())
                else -> player.setDataSource(ctx, Uri.parse(uri))
            }
            player.setSurface(surface)
            player.isLooping = loop
            // volume is a percentage, so 50 gives 0.5 on both channels.
            val vol = volume / 100f
            player.setVolume(vol, vol)
            player.prepare() // sinkron
            player.start()
        } catch (e: Throwable) {
            release()
            throw e
        }
    }

    private fun onFrame() {
        val g = gl ?: return
        if (released) return
        try {
            val now = SystemClock.uptimeMillis()
            // The first frame is always read, and after that at most one read happens per 30 ms.
            val due = frame == null || now - lastRead >= 30 // baca frame paling sering tiap 30 ms
            // Ukuran keluaran: sisi terpanjang dibatasi 960 px; bila ukuran video
            // belum diketahui, pakai 720x1280.
            var w = vw.takeIf { it > 0 } ?: 720
            var h = vh.takeIf { it > 0 } ?: 1280
            // A 1080x1920 video gives a scale of 0.5 and a 540x960 output, and the 720x1280
            // default also becomes 540x960. Smaller videos are never scaled up.
            val scale = minOf(1f, 960f / maxOf(w, h))
            w = (w * scale).toInt().coerceAtLeast(2)
            h = (h * scale).toInt().coerceAtLeast(2)
            val bmp = g.next(due, w, h)
            // A null result keeps the previous frame and leaves lastRead unchanged.
            if (bmp != null) {
                lastRead = now
                frame = bmp
            }
        } catch (e: Throwable) {
            // Frame yang gagal dibaca dilewati; frame berikutnya dicoba lagi.
            Log.w("MediaHub", "frame video gagal dibaca: ${e.message}")
        }
    }

    fun release() {
        // Repeated calls do nothing, and the flag also makes later onFrame calls return early.
        if (released) return
        released = true
        runCatching { player.stop() }
        runCatching { player.release() }
        // GL objects are freed on the thread that created them, and quitSafely still runs this
        // posted task before the looper stops.
        handler.post {
            runCatching { gl?.release() }
            gl = null
            runCatching { surface?.release() }
            surface = null
        }
        thread.quitSafely()
    }
}
