package com.velveria.live.overlay

import androidx.compose.ui.graphics.Color

/**
 * Alpha is the top byte, so PanelBg (F0) is more opaque than RailBg (E6).
 */
internal val PanelBg = Color(0xF00A0A0A)

internal val RailBg = Color(0xE60A0A0A)

internal val Dim = Color(0xFF9A9A9A)

internal val OnGreen = Color(0xFF2EE58A)

/* SKELETON (to be replaced) */
class FloatingService : android.app.Service() {
    data class Toast(val id: Long, val e: com.velveria.live.events.LiveEvent, val until: Long)
    override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null
    companion object {
        fun start(ctx: android.content.Context) {}
        fun stop(ctx: android.content.Context) {}
    }
}
