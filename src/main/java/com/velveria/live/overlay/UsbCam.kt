package com.velveria.live.overlay

import android.app.PendingIntent
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Membaca kamera dari HP lain lewat kabel USB, memakai mode Android Open Accessory.
 */
object UsbCam {

    // String identitas aksesori; MODEL juga dipakai untuk mencocokkan aksesori.
    const val MANUFACTURER = "Velveria"
    const val MODEL = "VelveriaCam"

    const val ACTION_PERMISSION = "com.velveria.live.USB_PERMISSION"

    // ID vendor Google. Saat berhasil beralih, HP kamera muncul ulang sebagai
    // salah satu dari PID ini dengan endpoint bulk.
    private const val GOOGLE_VID = 0x18D1
    /**
     * Matching both the vendor and a product ID in this range is how openHostStream tells an
     * already-switched phone from one that still needs the handshake.
     */
    private val ACCESSORY_PIDS = 0x2D00..0x2D05

    // Pesan status (untuk ditampilkan di UI).
    @Volatile
    var status: String = "Colok HP kamera ke HP ini dengan kabel Type-C (pakai konverter OTG)"
        private set

    /**
     * Membuka stream keluaran ke HP host (di sisi HP kamera dalam mode aksesori),
     * beserta fungsi untuk menutupnya. Meminta izin aksesori bila belum ada;
     * null kalau belum siap.
     */
    fun openAccessoryOutput(ctx: Context): Pair<OutputStream, () -> Unit>? {
        val um = ctx.getSystemService(UsbManager::class.java) ?: return null
        // Only an accessory whose model equals MODEL is opened; any other accessory is ignored.
        val acc = um.accessoryList?.firstOrNull { it.model == MODEL } ?: return null
        if (!um.hasPermission(acc)) {
            try { um.requestPermission(acc, createPermissionIntent(ctx)) } catch (_: Throwable) {}
            return null // menunggu izin pengguna
        }
        val pfd = um.openAccessory(acc) ?: return null
        val stream = FileOutputStream(pfd.fileDescriptor)
        // The closer shuts the stream before the descriptor it wraps, and each step is guarded so
        // one failure does not skip the other.
        return stream to {
            runCatching { stream.close() }
            runCatching { pfd.close() }
        }
    }

    /**
     * Membuka stream dari HP kamera bila sudah dalam mode aksesori, null kalau belum.
     * Bila belum ada izin, izin diminta; bila HP kamera belum beralih, handshake
     * beralih dikirim dan pemanggil perlu memanggil lagi untuk mendapat stream-nya.
     */
    fun openHostStream(ctx: Context): InputStream? {
        val um = ctx.getSystemService(UsbManager::class.java) ?: return null
        val dev = um.deviceList.values.firstOrNull() ?: run {
            status = "Colok HP kamera ke HP ini dengan kabel Type-C (pakai konverter OTG)"
            return null
        }
        if (!um.hasPermission(dev)) {
            status = "Izinkan akses USB di layar HP ini"
            try {
                um.requestPermission(dev, createPermissionIntent(ctx))
            } catch (_: Throwable) {
            }
            return null
        }
        if (dev.vendorId == GOOGLE_VID && dev.productId in ACCESSORY_PIDS) {
            // Sudah dalam mode aksesori — buka endpoint bulk-nya.
            return openAccessoryDevice(um, dev)
        }
        // Belum beralih — kirim handshake mode aksesori.
        switchToAccessory(um, dev)
        return null
    }

    /**
     * The broadcast is limited to this package, and FLAG_MUTABLE from API 31 lets the system add
     * its grant extras to the intent.
     */
    private fun createPermissionIntent(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, 0,
            android.content.Intent(ACTION_PERMISSION).setPackage(ctx.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0),
        )

    private fun switchToAccessory(um: UsbManager, dev: UsbDevice) {
        val conn = um.openDevice(dev) ?: run {
            status = "HP kamera tidak bisa dibuka"
            return
        }
        try {
            // 51: minta versi protokol; harus >= 1.
            val ver = ByteArray(2)
            // 0xC0 is a vendor request that reads from the device, and a two-byte reply is
            // expected.
            val n = conn.controlTransfer(
                0xC0, 51, 0, 0, ver, ver.size, 1000,
            )
            // The version is little-endian, so bytes 0x02, 0x00 give 2. A short reply or a version
            // of 0 stops the switch.
            if (n < 2 || (ver[0].toInt() or (ver[1].toInt() shl 8)) < 1) {
                status = "Perangkat USB ini tidak mendukung mode aksesori"
                return
            }
            // 52: kirim string identifikasi (indeks 0..5 berurutan).
            val strings = listOf(
                MANUFACTURER, MODEL, "Kamera USB Overlay",
                "1.0", "https://camera.example", "usbcam",
            )
            strings.forEachIndexed { i, s ->
                val b = (s + "\u0000").toByteArray()
                conn.controlTransfer(0x40, 52, 0, i, b, b.size, 1000)
            }
            // 53: mulai — HP kamera beralih dari sini.
            conn.controlTransfer(0x40, 53, 0, 0, null, 0, 1000)
            status = "HP kamera sedang beralih ke mode USB… " +
                "(izinkan di HP kamera bila diminta)"
        } finally {
            // The connection is closed on every path, including the early return after a failed
            // version check.
            conn.close()
        }
    }

    private fun openAccessoryDevice(um: UsbManager, dev: UsbDevice): InputStream? {
        // Cari interface yang punya endpoint bulk IN (direction 0x80).
        val iface = (0 until dev.interfaceCount)
            .map { dev.getInterface(it) }
            .firstOrNull { i ->
                (0 until i.endpointCount).any {
                    val ep = i.getEndpoint(it)
                    ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        ep.direction == UsbConstants.USB_DIR_IN
                }
            } ?: return null
        // first cannot throw here, because iface was chosen for holding such an endpoint.
        val epIn = (0 until iface.endpointCount)
            .map { iface.getEndpoint(it) }
            .first {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    it.direction == UsbConstants.USB_DIR_IN
            }
        val conn = um.openDevice(dev) ?: return null
        // Claiming with force detaches any kernel driver, and on failure the connection is closed
        // before returning null.
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            return null
        }
        status = "Tersambung lewat USB"
        return BulkInput(conn, epIn)
    }

    // --- Stream byte dari endpoint bulk aksesori ---
    private class BulkInput(
        private val conn: UsbDeviceConnection,
        private val ep: UsbEndpoint,
    ) : InputStream() {
        private val buf = ByteArray(16384)
        private var len = 0
        private var pos = 0
        private fun fill(): Boolean {
            while (true) {
                // A negative result, from an error or no data within 3000 ms, ends the stream, so
                // read returns -1.
                val n = conn.bulkTransfer(ep, buf, buf.size, 3000)
                when {
                    n > 0 -> { pos = 0; len = n; return true }
                    n == 0 -> continue // paket kosong; tunggu data nyata
                    else -> return false
                }
            }
        }
        override fun read(): Int {
            if (pos >= len && !fill()) return -1
            return buf[pos++].toInt() and 0xFF
        }
        override fun read(b: ByteArray, off: Int, l: Int): Int {
            if (pos >= len && !fill()) return -1
            // This returns only what is already buffered, without starting a new transfer. With
            // 100 bytes buffered, a 4096-byte request returns 100.
            val n = minOf(l, len - pos)
            System.arraycopy(buf, pos, b, off, n)
            pos += n
            return n
        }
        /**
         * This counts only bytes already in the buffer and never starts a transfer.
         */
        override fun available(): Int = len - pos
        override fun close() {
            runCatching { conn.close() }
        }
    }
}
