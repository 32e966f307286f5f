package com.velveria.live.overlay

import androidx.compose.ui.graphics.Color

/**
 * Alpha is the top byte, so PanelBg (F0) is more opaque than RailBg (E6).
 */
internal val PanelBg = Color(0xF00A0A0A)

internal val RailBg = Color(0xE60A0A0A)

internal val Dim = Color(0xFF9A9A9A)

internal val OnGreen = Color(0xFF2EE58A)
