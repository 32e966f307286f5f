/* SKELETON (to be replaced) */
package com.velveria.live.overlay

import android.graphics.Bitmap
import android.graphics.SurfaceTexture

class GlFrameReader {
    val surfaceTexture: SurfaceTexture = SurfaceTexture(0)
    fun next(due: Boolean, w: Int, h: Int): Bitmap? = null
    fun release() {}
}
