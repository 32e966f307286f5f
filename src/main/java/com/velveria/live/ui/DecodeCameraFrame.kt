package com.velveria.live.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decode one frame to an [ImageBitmap], applying the camera rotation + optional
 *  horizontal mirror; downsamples 2×. Returns null if the bytes can't be decoded. */
fun decodeCameraFrame(jpeg: ByteArray, rotation: Int, mirror: Boolean): ImageBitmap? {
    // Halves each side while decoding, so a 1280×720 frame becomes 640×360.
    val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
    val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) ?: return null
    val m = Matrix().apply {
        postRotate(rotation.toFloat())
        // Mirroring comes after rotation, so it flips the already-rotated image left to right.
        if (mirror) postScale(-1f, 1f)
    }
    val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    return out.asImageBitmap()
}
