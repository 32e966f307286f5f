/*
 * Converts a YUV_420_888 camera image to an opaque ARGB bitmap by sampling every step-th pixel,
 * and writes into the caller's bitmap when its size fits.
 */
package com.velveria.live.overlay

import android.graphics.Bitmap
import android.media.Image

/** Konversi YUV_420_888 (plane[0/1/2]) -> Bitmap ARGB, diambil tiap `step` piksel. */
fun yuvToBitmap(img: Image, step: Int, reuse: Bitmap?): Bitmap {
    // Integer division drops leftover pixels, e.g. 1280x720 at step 2 gives 640x360.
    val w = img.width / step; val h = img.height / step
    val yP = img.planes[0]; val uP = img.planes[1]; val vP = img.planes[2]
    val yb = yP.buffer; val ub = uP.buffer; val vb = vP.buffer
    val px = IntArray(w * h)
    for (j in 0 until h) {
        val y0 = j * step
        for (i in 0 until w) {
            val x0 = i * step
            val y = (yb.get(y0 * yP.rowStride + x0 * yP.pixelStride).toInt() and 0xFF) - 16
            // Chroma planes are half resolution each way, so pixel (x0, y0) reads chroma at (x0/2,
            // y0/2).
            val cx = x0 / 2; val cy = y0 / 2
            val u = (ub.get(cy * uP.rowStride + cx * uP.pixelStride).toInt() and 0xFF) - 128
            val v = (vb.get(cy * vP.rowStride + cx * vP.pixelStride).toInt() and 0xFF) - 128
            // Limited-range conversion: luma is offset by 16, chroma is centred on 128, and each
            // channel is clamped to 0..255.
            val yy = 1.164f * y
            val r = (yy + 1.596f * v).toInt().coerceIn(0, 255)
            val g = (yy - 0.392f * u - 0.813f * v).toInt().coerceIn(0, 255)
            val b = (yy + 2.017f * u).toInt().coerceIn(0, 255)
            px[j * w + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
    // The bitmap passed in is reused and overwritten only if it is unrecycled and exactly w by h.
    val out = if (reuse != null && reuse.width == w && reuse.height == h && !reuse.isRecycled)
        reuse else Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    out.setPixels(px, 0, w, 0, 0, w, h)
    return out
}
