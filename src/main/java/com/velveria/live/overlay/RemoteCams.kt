/*
 * Keeps one background reader per camera URL that pulls a JPEG frame stream, either from the USB
 * tunnel when the URL is "usb" or over a raw HTTP/1.0 socket. Each reader stores only the newest
 * decoded bitmap, plus the rotation and mirror flags, in volatile fields. frame() creates a source
 * on first use and then only reads those fields, so the render thread never waits on the network.
 * init() must run before a "usb" source pulls, because the reader uses the saved context.
 * releaseAll() clears the alive flags so each reader loop stops at its next check.
 */
package com.velveria.live.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Uzak/USB kamera kaynakları: URL başına bir arka plan iş parçacığı MJPEG akışını çeker;
 * okuyan taraf yalnızca son çözülen kareyi kilitsiz alır.
 */
object RemoteCams {

    /**
     * Its constructor starts the reader thread, so building an Src immediately begins connecting.
     */
    private class Src(val url: String) {
        @Volatile var frame: Bitmap? = null
        @Volatile var rotation: Int = 0
        @Volatile var mirror: Boolean = false
        @Volatile var received: Long = 0   // gövdesi okunan kare sayısı
        @Volatile var skipped: Long = 0    // ardında yeni veri olduğu için çözülmeden geçilen kare sayısı
        @Volatile var sentAt: Long = 0    // akıştan gelen X-Ts başlığı (yoksa 0)
        /**
         * Wall-clock time of the last successful decode; frame() compares it with its 3 s limit.
         */
        @Volatile var lastFrameAt: Long = 0
        /**
         * Cleared by releaseAll(). A reader blocked in a read stops only once that read returns or
         * fails.
         */
        @Volatile var alive = true

        init {
            thread(isDaemon = true, name = "rf-remote-cam") {
                while (alive) {
                    // Any failure in pull(), such as a connect timeout, read timeout or closed
                    // stream, is swallowed and retried after 1.5 s, so a camera that drops out
                    // reconnects by itself.
                    runCatching { pull() }
                    if (alive) Thread.sleep(1500)
                }
            }
        }

        /** url "usb" ise USB tünel akışından, değilse HTTP/1.0 soketinden MJPEG çeker.
         *  Tünel akışı açılamazsa sessizce döner. */
        private fun pull() {
            if (url == "usb") {
                val stream = UsbCam.openHostStream(appCtx) ?: return
                try { readFrames(BufferedInputStream(stream, 1 shl 16)) } finally { runCatching { stream.close() } }
                return
            }
            val u = URI(url)
            val sock = Socket()
            sock.receiveBufferSize = 1 shl 16
            // The connect waits at most 4 s; a URL without a port uses CamLink.PORT.
            sock.connect(InetSocketAddress(u.host, if (u.port > 0) u.port else CamLink.PORT), 4000)
            // The 6 s read timeout makes a stalled stream throw, which ends pull() and leads to a
            // reconnect.
            sock.soTimeout = 6000
            sock.tcpNoDelay = true
            try {
                // A URL with only host and port requests GET /cam.
                val path = u.rawPath.takeUnless { it.isBlank() } ?: "/cam"
                sock.getOutputStream().apply {
                    write("GET $path HTTP/1.0\r\nHost: ${u.host}\r\n\r\n".toByteArray())
                    flush()
                }
                readFrames(BufferedInputStream(sock.getInputStream(), 1 shl 16))
            } finally { runCatching { sock.close() } }
        }

        /** Başlıkları boş satıra kadar oku, Content-Length kadar gövdeyi al ve JPEG'i çöz;
         *  ardında CRLF'den fazla veri bekliyorsa kareyi çözmeden atla. */
        private fun readFrames(input: BufferedInputStream) {
            while (alive) {
                // len stays -1 until a Content-Length header is seen. Blank lines before that,
                // such as the CRLF after the previous body, are skipped; the first blank line
                // after it ends the header block.
                var len = -1
                while (true) {
                    val line = readLine(input) ?: return
                    if (line.isEmpty()) {
                        if (len >= 0) break
                        continue
                    }
                    // Headers are matched by name prefix, ignoring case. Boundary lines and other
                    // headers fall through unused.
                    if (line.startsWith("Content-Length", true)) {
                        len = line.substringAfter(':').trim().toIntOrNull() ?: -1; continue
                    }
                    if (line.startsWith("X-Rotation", true)) {
                        rotation = line.substringAfter(':').trim().toIntOrNull() ?: 0; continue
                    }
                    if (line.startsWith("X-Mirror", true)) {
                        mirror = line.substringAfter(':').trim() == "1"; continue
                    }
                    if (line.startsWith("X-Ts", true)) {
                        sentAt = line.substringAfter(':').trim().toLongOrNull() ?: 0
                    }
                }
                // Initial capacity is capped at 64 KiB; the buffer grows for larger frames.
                val out = ByteArrayOutputStream(minOf(len, 1 shl 16))
                val chunk = ByteArray(1 shl 16)
                var got = 0
                // Loops because read may return fewer bytes than asked. End of stream mid-body
                // ends readFrames, and the outer loop reconnects.
                while (got < len) {
                    val n = input.read(chunk, 0, minOf(chunk.size, len - got))
                    if (n < 0) return
                    out.write(chunk, 0, n)
                    got += n
                }
                val body = out.toByteArray()
                received++
                if (input.available() > 2) { skipped++; continue }   // CRLF'nin ardında yeni veri var: çözmeden geç
                // A failed decode leaves the previous frame in place; only a decoded bitmap
                // refreshes lastFrameAt.
                val bmp = BitmapFactory.decodeByteArray(body, 0, len)
                if (bmp != null) {
                    frame = bmp
                    lastFrameAt = System.currentTimeMillis()
                }
            }
        }

        /**
         * Reads bytes up to LF and drops a trailing CR, turning each byte into one char, so it
         * suits ASCII headers. A line over 512 chars is returned cut, and the next call continues
         * the same line. End of stream returns null.
         */
        private fun readLine(i: BufferedInputStream): String? {
            val sb = StringBuilder()
            while (true) {
                val b = i.read()
                if (b < 0) return null
                if (b == '\n'.code) return sb.toString().trimEnd('\r')
                sb.append(b.toChar())
                if (sb.length > 512) return sb.toString()
            }
        }
    }

    private lateinit var appCtx: android.content.Context
    private val sources = ConcurrentHashMap<String, Src>()

    /**
     * Stores the application context rather than ctx, so this object does not hold an activity.
     */
    fun init(ctx: android.content.Context) { appCtx = ctx.applicationContext }

    /** USB tünelinin durumu. */
    fun usbStatus(): String = UsbCam.status

    /** URL için kaynağı gerekirse başlatır; son çözülen kareyi, dönüşü ve aynalamayı döndürür. */
    fun frame(url: String): Triple<Bitmap?, Int, Boolean> {
        if (url.isBlank()) return Triple(null, 0, false)
        // The first call for a URL starts its reader; later calls only look it up and read its
        // fields.
        val s = sources.getOrPut(url) { Src(url) }
        // A frame decoded at t=10 000 ms is returned until 12 999 and is null from 13 000, so a
        // dead camera shows nothing rather than a frozen image.
        val bmp = s.frame?.takeIf { System.currentTimeMillis() - s.lastFrameAt < 3000 }   // 3 s'den eski kare döndürülmez
        return Triple(bmp, s.rotation, s.mirror)
    }

    fun releaseAll() {
        // Only flags the readers and forgets them; each thread exits on its own.
        sources.values.forEach { it.alive = false }
        sources.clear()
    }
}
