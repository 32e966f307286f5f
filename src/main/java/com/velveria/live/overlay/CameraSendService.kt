/*
 * Runs a foreground service that opens one camera on a private handler thread, converts each YUV
 * frame to NV21 and then JPEG, and publishes the newest JPEG together with a sequence counter.
 * HTTP clients on CamLink.PORT and a USB accessory output each poll that counter on their own
 * threads. Each new frame goes out as a multipart part carrying rotation and mirror headers.
 * Frames are compressed only while the client set is non-empty or previewing is set. The companion
 * exposes a status flow and the last JPEG for in-process preview, and onDestroy tears down the
 * camera, NSD registration, sockets and thread.
 */
package com.velveria.live.overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Size
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.velveria.live.R
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Turns this phone's camera into a video source for the main phone.
 * Captures frames (YUV -> JPEG, no preview window needed) and serves them as an
 * MJPEG stream over HTTP on port 8765, advertised via NSD, and over a USB
 * accessory connection when one is available.
 */
class CameraSendService : Service() {

    companion object {
        /**
         * Latest status message from opening, retrying or the USB loop; reset to empty in
         * onDestroy.
         */
        private val _state = MutableStateFlow("")
        val state: StateFlow<String> = _state
        /**
         * Set in onStartCommand and cleared first in onDestroy; every background loop checks it to
         * decide when to exit.
         */
        @Volatile var running = false
            private set
        /**
         * When true, the image listener encodes frames even while the client set is empty.
         */
        @Volatile var previewing = false   // keeps frame encoding active without stream clients
        @Volatile var previewRotation = 0
            private set
        @Volatile var previewMirror = false
            private set
        /**
         * Published together with previewRotation and previewMirror right after each encode, for
         * in-process preview.
         */
        @Volatile var lastJpeg: ByteArray? = null
            private set
        const val EXTRA_FRONT = "front"

        /**
         * onStartCommand enters the foreground before doing anything else, as a service started
         * this way must.
         */
        fun start(ctx: Context, front: Boolean) =
            ctx.startForegroundService(Intent(ctx, CameraSendService::class.java).putExtra(EXTRA_FRONT, front))
        fun stop(ctx: Context) =
            ctx.stopService(Intent(ctx, CameraSendService::class.java))
    }

    /**
     * Camera callbacks, the image listener, delayed opens and retries all run on this one thread,
     * so they never run concurrently with each other.
     */
    private val camThread = HandlerThread("rf-cam-send").apply { start() }
    val handler = Handler(camThread.looper)
    private var device: CameraDevice? = null
    private var reader: ImageReader? = null
    private var server: ServerSocket? = null
    private var nsdReg: android.net.nsd.NsdManager.RegistrationListener? = null
    /**
     * Touched by the HTTP threads, the USB thread and the image listener; the listener only checks
     * whether it is empty.
     */
    private val clients = java.util.concurrent.ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Written by the listener just before seq is incremented; readers treat a change in seq as a
     * new frame.
     */
    @Volatile private var jpeg: ByteArray? = null
    @Volatile private var seq = 0L
    @Volatile private var rotation = 0
    @Volatile private var mirrorOut = false
    private var front = false
    /**
     * Counts reopen attempts since the last successful start; reset to 0 once the repeating
     * request is running.
     */
    var retries = 0

    /**
     * Kept as one Runnable instance so removeCallbacks can cancel a pending open.
     */
    private val open = Runnable { openCamera(front) }

    private fun retryLater(msg: String) {
        _state.value = msg
        // retries++ compares the old value, so calls made with retries 0..9 schedule a reopen and
        // an 11th call only sets the message.
        if (running && retries++ < 10) handler.postDelayed({
            // release camera handles held elsewhere in the app before reopening
            if (running) { closeCamera(); MediaHub.releaseCameras(); openCamera(front) }
        }, 1500)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(this, 44, NotificationCompat.Builder(this, "live")
            .setSmallIcon(R.drawable.ic_live)
            .setContentTitle("Velveria — HP ini jadi kamera")
            .setContentText("Mengirim kamera ke HP utama lewat Wi-Fi")
            .setOngoing(true).build(),
            if (Build.VERSION.SDK_INT >= 30)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
        // A new start command while already running means another lens was chosen.
        if (running) closeCamera()   // re-selected another camera — reopen below
        running = true
        // A missing intent or extra selects the back camera.
        front = intent?.getBooleanExtra(EXTRA_FRONT, false) ?: false
        MediaHub.releaseCameras()
        // A second start before the open has run replaces it, so one camera and reader are opened.
        handler.removeCallbacks(open)
        // The open runs 400 ms later on the camera thread, after MediaHub.releaseCameras.
        handler.postDelayed(open, 400)
        // The server and USB loop are created once per service lifetime. If the port bind failed,
        // server stays null, so the next start command tries the bind again.
        if (server == null) {
            startServer()
            startUsbLoop()
        }
        // The system will not restart the service by itself after killing it.
        return START_NOT_STICKY
    }

    private fun openCamera(front: Boolean) {
        val cm = getSystemService(CameraManager::class.java)
        // Picks the first camera facing the requested way, else the first camera of any facing,
        // else reports that none was found.
        val id = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                if (front) CameraCharacteristics.LENS_FACING_FRONT
                else CameraCharacteristics.LENS_FACING_BACK
        } ?: cm.cameraIdList.firstOrNull() ?: run {
            _state.value = "Kamera tidak ditemukan"; return
        }
        // Sensor orientation in degrees, sent to receivers as X-Rotation; 0 if unknown.
        rotation = cm.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        mirrorOut = front // front camera: receiver should mirror the image
        val sizes = cm.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888) ?: emptyArray()
        // Score is the area difference from 960x540 plus 40000 if not 16:9. For example, 960x720
        // scores 172800+40000=212800, 640x480 scores 211200+40000=251200 and 1280x720 scores
        // 403200, so 960x720 wins. An empty list falls back to 1280x720.
        val size = sizes.filter { it.width <= 1280 }
            .minByOrNull {
                // closest to 960x540, preferring 16:9
                kotlin.math.abs(it.width * it.height - 960 * 540) +
                    (if (it.width * 9 == it.height * 16) 0 else 40_000)
            } ?: Size(1280, 720)
        // Up to two buffered images; acquireLatestImage drops older ones.
        val ir = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
        reader = ir
        var lastSend = 0L
        // Reused for every frame; toByteArray returns a copy, so reset never alters a published
        // JPEG.
        val buf = java.io.ByteArrayOutputStream(200_000)
        ir.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                val now = System.currentTimeMillis()
                // Frames within 33 ms of the last encoded one are skipped. The image is still
                // closed because the return is inside try/finally.
                if (now - lastSend < 33) return@setOnImageAvailableListener // ≤30fps
                // lastSend is not updated here, so the first frame after a consumer appears is
                // encoded at once.
                if (clients.isEmpty() && !previewing) return@setOnImageAvailableListener
                lastSend = now
                val nv21 = toNv21(image)
                buf.reset()
                YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
                    .compressToJpeg(Rect(0, 0, image.width, image.height), 70, buf)
                jpeg = buf.toByteArray()
                seq++
                lastJpeg = jpeg
                previewRotation = rotation
                previewMirror = mirrorOut
            } catch (_: Throwable) {
            } finally { image.close() }
        }, handler)
        runCatching {
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    device = d
                    d.createCaptureSession(listOf(ir.surface),
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(s: CameraCaptureSession) {
                                runCatching {
                                    val req = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                                    req.addTarget(ir.surface)
                                    s.setRepeatingRequest(req.build(), null, handler)
                                }.onFailure { retryLater("Kamera gagal dimulai — mencoba lagi…"); return }
                                retries = 0
                                _state.value = "Aktif · ${CamLink.localIp()}:8765 · kamera ${if (front) "depan" else "belakang"}"
                            }
                            override fun onConfigureFailed(s: CameraCaptureSession) {
                                _state.value = "Kamera gagal disiapkan"
                            }
                        }, handler)
                }
                // The device is closed before scheduling a reopen through retryLater.
                override fun onDisconnected(d: CameraDevice) {
                    d.close()
                    retryLater("Kamera dipakai aplikasi lain — mencoba lagi…")
                }
                override fun onError(d: CameraDevice, error: Int) {
                    d.close()
                    retryLater("Kamera sibuk ($error) — mencoba lagi…")
                }
            }, handler)
        }.onFailure { _state.value = "Kamera tidak bisa dibuka: ${it.message}" }
    }

    /** YUV_420_888 -> NV21 (tolerant of pixel/row stride). */
    private fun toNv21(img: android.media.Image): ByteArray {
        val w = img.width; val h = img.height
        // Luma plus quarter-size V and U planes. At 960x540 that is 518400+259200=777600 bytes.
        val out = ByteArray(w * h * 3 / 2)
        val y = img.planes[0]; val u = img.planes[1]; val v = img.planes[2]
        var pos = 0
        val yBuf = y.buffer
        for (row in 0 until h) {
            // rowStride can exceed the width, so each row is copied on its own to skip padding.
            yBuf.position(y.rowStride * row)
            yBuf.get(out, pos, w); pos += w
        }
        val uBuf = u.buffer; val vBuf = v.buffer
        val cw = w / 2; val ch = h / 2
        // Absolute indexing with pixelStride reads both planar (stride 1) and interleaved (stride
        // 2) chroma. Writing V before U yields the NV21 order.
        for (row in 0 until ch) for (col in 0 until cw) {
            out[pos++] = vBuf.get(v.rowStride * row + v.pixelStride * col) // V first (NV21)
            out[pos++] = uBuf.get(u.rowStride * row + u.pixelStride * col)
        }
        return out
    }

    // ---------------- USB (AOA) ----------------
    // Sends the same frame stream as the HTTP server over a USB accessory output.
    private fun startUsbLoop(): Thread
        = thread(isDaemon = true, name = "rf-cam-usb") {
            // Polls once a second for an accessory output until one opens or the service stops.
            while (running) {
                val pair = UsbCam.openAccessoryOutput(this)
                if (pair == null) { Thread.sleep(1000); continue }
                val (os, close) = pair
                // An unconnected Socket is added only to make the client set non-empty. onDestroy
                // closes it with the others.
                val owner = Socket()              // placeholder so frames keep being encoded
                clients.add(owner)
                _state.value = "Aktif lewat USB · kamera ${if (front) "depan" else "belakang"}"
                // writeFrame throws when the cable is removed, which ends the inner loop.
                runCatching {
                    var last = -1L
                    while (running) {
                        val j = jpeg
                        if (j == null || seq == last) { Thread.sleep(8); continue }
                        last = seq
                        writeFrame(os, j)
                    }
                }
                clients.remove(owner)
                close()
                if (running) _state.value = "USB terputus — menunggu kabel…"
                Thread.sleep(800)
            }
        }

    // ---------------- MJPEG server ----------------
    private fun startServer() {
        val srv = runCatching { ServerSocket(CamLink.PORT) }.getOrElse {
            _state.value = "Port 8765 terpakai"; return }
        server = srv
        thread(isDaemon = true, name = "rf-cam-http") {
            while (running) {
                // accept throws once onDestroy closes the server, which ends this loop.
                val s = runCatching { srv.accept() }.getOrNull() ?: break
                // One daemon thread per connection.
                thread(isDaemon = true) { serve(s) }
            }
        }
        val nsd = android.net.nsd.NsdServiceInfo().apply {
            serviceName = "Velveria ${Build.MODEL}"
            serviceType = CamLink.NSD_TYPE
            port = CamLink.PORT
        }
        // Does nothing on callbacks; it is kept so onDestroy can unregister it.
        val reg = object : android.net.nsd.NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: android.net.nsd.NsdServiceInfo) {}
            override fun onRegistrationFailed(i: android.net.nsd.NsdServiceInfo, e: Int) {}
            override fun onServiceUnregistered(i: android.net.nsd.NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: android.net.nsd.NsdServiceInfo, e: Int) {}
        }
        nsdReg = reg
        runCatching {
            getSystemService(android.net.nsd.NsdManager::class.java)
                .registerService(nsd, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, reg)
        }
    }

    /**
     * Only the first request line is read. Any line containing "/cam", such as "GET /cam
     * HTTP/1.1", starts a stream; anything else gets a short text reply and is closed.
     */
    private fun serve(s: Socket) {
        runCatching {
            s.tcpNoDelay = true
            val req = s.getInputStream().bufferedReader().readLine() ?: ""
            val out = s.getOutputStream()
            if (!req.contains("/cam")) {
                out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nVelveria Live camera. Stream: /cam\r\n".toByteArray())
                out.flush(); s.close(); return
            }
            // A small send buffer makes writes block sooner on a slow client. Because each loop
            // pass reads the current jpeg, intermediate frames are skipped instead of queued.
            runCatching { s.sendBufferSize = 48 * 1024 }   // small buffer for backpressure
            clients.add(s)
            out.write(("HTTP/1.0 200 OK\r\nCache-Control: no-cache\r\nConnection: close\r\n" +
                "Content-Type: multipart/x-mixed-replace; boundary=rfcam\r\n\r\n").toByteArray())
            var lastSeq = -1L
            // Ends when the service stops or a write throws, which runCatching absorbs.
            while (running && !s.isClosed) {
                val j = jpeg
                if (j == null || seq == lastSeq) { Thread.sleep(10); continue }
                lastSeq = seq
                writeFrame(out, j)
            }
        }
        // Runs whether the stream ended normally or by an exception.
        clients.remove(s)
        runCatching { s.close() }
    }

    /** One multipart frame: boundary, headers, JPEG, CRLF. Throws when the connection drops. */
    private fun writeFrame(out: OutputStream, j: ByteArray) {
        // Rotation and mirror come from the service fields at write time, not from when the frame
        // was captured.
        out.write(("--rfcam\r\nContent-Type: image/jpeg\r\n" +
            "X-Rotation: $rotation\r\nX-Mirror: ${if (mirrorOut) 1 else 0}\r\n" +
            "X-Ts: ${System.currentTimeMillis()}\r\n" +
            "Content-Length: ${j.size}\r\n\r\n").toByteArray())
        out.write(j); out.write("\r\n".toByteArray()); out.flush()
    }

    override fun onDestroy() {
        // Cleared first so every loop exits; closing the sockets below unblocks threads waiting in
        // accept or write.
        running = false
        closeCamera()
        nsdReg?.let { runCatching {
            getSystemService(android.net.nsd.NsdManager::class.java).unregisterService(it)
        } }
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        runCatching { server?.close() }; server = null
        // quitSafely drops pending delayed messages, so a queued open or retry never runs.
        camThread.quitSafely()
        _state.value = ""
        super.onDestroy()
    }

    /**
     * Each close is wrapped separately so a failure in one does not skip the other.
     */
    private fun closeCamera() {
        runCatching { device?.close() }; device = null
        runCatching { reader?.close() }; reader = null
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
