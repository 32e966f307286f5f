/*
 * Opens one built-in camera on its own HandlerThread and streams its frames into an ImageReader,
 * whose listener keeps only the newest image, converted to a Bitmap, in `frame`. The constructor
 * starts the asynchronous open. The device callback then builds a capture session and a repeating
 * request that targets the reader. `dead` is set when opening, configuring or keeping the camera
 * fails. release() closes the device and reader and quits the thread, or leaves the quit to an
 * open callback still due.
 */
package com.velveria.live.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread

/** Câmera interna: captura frames YUV num HandlerThread próprio e guarda
 *  o último convertido em Bitmap (`frame`). */
class CameraSource(ctx: Context, front: Boolean) {
    private val thread = HandlerThread("cam").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Three buffers let acquireLatestImage skip stale images, but every acquired image must be
     * closed, or delivery stops once three are held.
     */
    private val reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 3)
    @Volatile var frame: Bitmap? = null
    var rotation: Int = 0
    var mirror: Boolean = front
    val createdAt: Long = System.currentTimeMillis()
    @Volatile var dead = false
    @Volatile private var device: CameraDevice? = null
    @Volatile private var released = false
    /** openCamera was called; its callback may still be due. */
    @Volatile private var opening = false

    init {
        runCatching { open(ctx, front) }.onFailure { dead = true }
    }

    @SuppressLint("MissingPermission")
    private fun open(ctx: Context, front: Boolean) {
        val cm = ctx.getSystemService(CameraManager::class.java)
        val wanted = if (front) CameraCharacteristics.LENS_FACING_FRONT
                     else CameraCharacteristics.LENS_FACING_BACK
        // Falls back to the first camera of any facing; with no camera at all it returns without
        // opening, so `dead` stays false and `frame` stays null.
        val camId = cm.cameraIdList.firstOrNull { id ->
            cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == wanted
        } ?: cm.cameraIdList.firstOrNull() ?: return
        // Sensor orientation in degrees, taken as 0 when the characteristic is absent.
        rotation = cm.getCameraCharacteristics(camId).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        reader.setOnImageAvailableListener({ r ->
            val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            // A failed conversion keeps the previous frame; the image is closed either way.
            runCatching { frame = yuvToBitmap(img, 1, null) }
            img.close()
        }, handler)
        // Tells release() that a StateCallback is still pending and will quit the thread itself.
        opening = true
        cm.openCamera(camId, object : CameraDevice.StateCallback() {
            override fun onOpened(d: CameraDevice) {
                device = d
                // Released while the camera was opening: it is closed here, and the thread quits.
                if (released) { d.close(); thread.quitSafely(); return }
                d.createCaptureSession(listOf(reader.surface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(s: CameraCaptureSession) {
                            val req = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                                addTarget(reader.surface)
                            }
                            // setRepeatingRequest throws if release() closed the session or device
                            // in the meantime.
                            runCatching { s.setRepeatingRequest(req.build(), null, handler) }
                        }
                        override fun onConfigureFailed(s: CameraCaptureSession) { dead = true }
                    }, handler)
            }
            override fun onDisconnected(d: CameraDevice) { dead = true; d.close(); if (released) thread.quitSafely() }
            override fun onError(d: CameraDevice, e: Int) { dead = true; d.close(); if (released) thread.quitSafely() }
        }, handler)
    }

    fun release() {
        // Set before closing, so an onOpened that arrives later closes the device itself.
        released = true
        runCatching { device?.close() }
        runCatching { reader.close() }
        // Quit after closing device and reader; quitSafely lets callbacks already due finish. A
        // camera still opening keeps the thread until its callback closes it.
        if (!opening || device != null || dead) thread.quitSafely()
    }
}
