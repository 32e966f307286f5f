/*
 * Drives the camera-sending path under Robolectric. A USB accessory intent opens MainActivity,
 * which is expected to start CameraSendService. The test then creates and starts that service by
 * hand, puts a JPEG into its private jpeg field, and reads the stream over a local socket on port
 * 8765 and through RemoteCams. The socket check pins the multipart header layout, and the
 * RemoteCams check pins the decoded size and orientation. The finally block releases the readers
 * and destroys the service, so the port and reader threads do not carry into other tests.
 */
package com.velveria.live.overlay

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import com.velveria.live.MainActivity
import java.io.ByteArrayOutputStream
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraSendTest {
    @Test fun usbAttachStartsCameraServedOverHttpAndReadByRemoteCams() {
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        // The USB accessory attach, as the camera phone sees it, starts the sender with the back camera.
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup().get()
        val start = shadowOf(act).nextStartedService
        assertEquals(CameraSendService::class.java.name, start.component?.className)
        // Robolectric only records the start intent, so the service is built with that same intent
        // and given one start command.
        val svc = Robolectric.buildService(CameraSendService::class.java, start).create().startCommand(0, 1)
        val fg = shadowOf(svc.get()).lastForegroundNotification
        // The foreground notification's channel must already be registered with
        // NotificationManager.
        assertNotNull(ctx.getSystemService(NotificationManager::class.java).getNotificationChannel(fg.channelId))
        try {
            // Camera2 gives no frames here: one JPEG is put where the capture callback puts it.
            val jpg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
            CameraSendService::class.java.getDeclaredField("jpeg").apply { isAccessible = true }.set(svc.get(), jpg)
            Socket("127.0.0.1", 8765).use { s ->
                s.soTimeout = 5000
                s.getOutputStream().write("GET /cam HTTP/1.0\r\n\r\n".toByteArray())
                val r = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                // Collects header lines up to the blank line that ends them; a null from readLine
                // also ends the sequence.
                val head = generateSequence { r.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                assertEquals("HTTP/1.0 200 OK", head[0])
                assertEquals(true, "Content-Type: multipart/x-mixed-replace; boundary=rfcam" in head)
                assertEquals("--rfcam", r.readLine())
                val part = generateSequence { r.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                // The part's Content-Length must equal the injected JPEG's byte count, so the
                // frame is sent unchanged.
                assertEquals(true, "Content-Length: ${jpg.size}" in part)
            }
            // The receiving phone's reader gets the same frame back, upright and not mirrored.
            val deadline = System.currentTimeMillis() + 8000
            var f = RemoteCams.frame("http://127.0.0.1:8765/cam")
            // The reader may return no bitmap on early calls, so it is polled every 50 ms for up
            // to 8 s.
            while (f.first == null && System.currentTimeMillis() < deadline) { Thread.sleep(50); f = RemoteCams.frame("http://127.0.0.1:8765/cam") }
            assertEquals(64 to 36, f.first?.let { it.width to it.height })
            assertEquals(0 to false, f.second to f.third)
        } finally {
            RemoteCams.releaseAll()
            svc.destroy()
        }
    }
}
