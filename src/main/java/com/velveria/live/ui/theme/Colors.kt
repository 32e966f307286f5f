package com.velveria.live.ui.theme

// The screens use these names for the colours of Theme.kt (a file of their own: their JVM getters
// would clash there).
val ink = Ink
val panel = Panel
val line = Line
val accent = Accent
val coral = Coral
val amber = Amber
val muted = Muted
