package com.velveria.live.ui

import androidx.compose.runtime.DisposableEffectResult
import com.velveria.live.overlay.CameraSendService

/** Turn off camera previewing when CameraPreview leaves composition. */
class CameraPreviewDisposer : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, before it restarts.
     */
    override fun dispose() { CameraSendService.previewing = false }
}
