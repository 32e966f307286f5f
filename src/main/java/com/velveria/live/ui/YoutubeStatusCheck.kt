/*
 * Fetches the YouTube link status and writes a readable line to status; a failed call shows its
 * message, or a generic failure text.
 */
package com.velveria.live.ui

import androidx.compose.runtime.MutableState
import com.velveria.live.app

internal class YoutubeStatusCheck(private val status: MutableState<String>) {
    suspend fun run() {
        runCatching { app.account.youtubeStatus() }
            .onSuccess { (ok, detail) ->
                status.value = if (ok) "Tersambung: $detail" else detail
            }
            .onFailure { status.value = it.message ?: "Gagal" }
    }
}
