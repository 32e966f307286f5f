/*
 * On dispose, clears the engine's editing scene only if it still equals this sceneId, so a newer
 * selection survives.
 */
package com.velveria.live.ui

import androidx.compose.runtime.DisposableEffectResult
import com.velveria.live.app

internal class EditingSceneDisposable(private val sceneId: String) : DisposableEffectResult {

    override fun dispose() {
        if (app.engine.editingSceneId == sceneId) app.engine.editingSceneId = null
    }
}
