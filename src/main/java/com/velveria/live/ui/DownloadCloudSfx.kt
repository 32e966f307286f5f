package com.velveria.live.ui

import android.content.Context
import android.net.Uri
import com.velveria.live.app
import com.velveria.live.data.SoundTile
import java.io.File

/** Download a cloud effect into the app's "sfx" folder, then add it as a sound tile
 *  and report the outcome in a toast. */
suspend fun downloadCloudSfx(url: String, name: String, ctx: Context) {
    val file = runCatching { app.account.downloadSfx(url, name, File(ctx.filesDir, "sfx")) }
    file.getOrNull()?.let { f ->
        app.store.edit { it.copy(sounds = it.sounds.plus(SoundTile(name = name.take(18), uri = Uri.fromFile(f).toString()))) }
        toast(ctx, "\"" + name + "\" ditambahkan")
    }
    // Exceptions without a message get a fixed fallback text.
    file.exceptionOrNull()?.let { toast(ctx, it.message ?: "Gagal") }
}
