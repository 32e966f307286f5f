/*
 * Defines a fixed dark palette and a compact sans-serif type scale, and applies both through
 * MaterialTheme. The named colors are assigned to Material 3 color roles. Composables must sit
 * inside VelveriaTheme for MaterialTheme.colorScheme and typography lookups to return these
 * values.
 */
package com.velveria.live.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Ink     = Color(0xFF0A0A0A)   // app background
val Panel   = Color(0xFF141414)   // cards
val Panel2  = Color(0xFF1E1E1E)   // elevated / fields
val Line    = Color(0xFF2E2E2E)   // hairlines
val Accent  = Color(0xFFFF8A1F)   // primary
val Coral   = Color(0xFFFF4D6A)   // secondary
val Sky     = Color(0xFF35E0FF)
val Amber   = Color(0xFFFFC23D)
val Muted   = Color(0xFF9A9A9A)

/**
 * Coral serves as both the secondary and the error color, so errors share the secondary accent's
 * look.
 */
private val DarkColors = darkColorScheme(
    primary = Accent, onPrimary = Color.Black,
    secondary = Coral, onSecondary = Color.White,
    tertiary = Sky,
    background = Ink, onBackground = Color(0xFFF2F2F2),
    surface = Panel, onSurface = Color(0xFFF2F2F2),
    surfaceVariant = Panel2, onSurfaceVariant = Muted,
    error = Coral,
    outline = Line,
)

/**
 * Only five styles are set; other styles keep Material 3 defaults. Letter spacing is tightened to
 * -0.3sp for headlines and widened to 0.8sp for small labels.
 */
private val type = Typography(
    headlineSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp, fontFamily = FontFamily.SansSerif, letterSpacing = (-0.3).sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp, fontFamily = FontFamily.SansSerif),
    bodyLarge = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.SansSerif, lineHeight = 20.sp),
    bodyMedium = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.SansSerif, lineHeight = 18.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 10.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.8.sp),
)

@Composable
fun VelveriaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, typography = type, content = content)
}
