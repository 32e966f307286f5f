package com.velveria.live.data

/** Preset animasi overlay untuk tampil/sembunyi. */
enum class Anim { NONE, FADE, SLIDE_UP, SLIDE_LEFT, POP }
