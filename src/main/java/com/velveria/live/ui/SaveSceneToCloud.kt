/*
 * Uploads a scene to the cloud presets, exporting it through the store first, and toasts the scene
 * name on success or the error.
 */
package com.velveria.live.ui

import android.content.Context
import com.velveria.live.app
import com.velveria.live.data.Scene

internal suspend fun saveSceneToCloud(scene: Scene, context: Context) {
    runCatching { app.account.savePreset(scene.id, scene.name, app.store.exportScene(scene)) }
        .onSuccess { toast(context, "\"${scene.name}\" tersimpan di cloud") }
        .onFailure { err -> toast(context, err.message ?: "Gagal") }
}
