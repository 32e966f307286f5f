/*
 * Serves as a DisposableEffect cleanup: Compose calls dispose when the effect leaves composition
 * or its keys change, which stops CamLink discovery.
 */
package com.velveria.live.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.velveria.live.overlay.CamLink

/** Menghentikan discovery CamLink saat komposisi layar dilepas. */
internal class CameraDiscoveryDisposable(private val context: Context) : DisposableEffectResult {

    override fun dispose() {
        CamLink.stopDiscovery(context)
    }
}
