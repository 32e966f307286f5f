package com.velveria.live.data

/**
 * Efek peralihan scene: langsung (NONE), lewat hitam (FADE_BLACK), lewat putih (FADE_WHITE).
 */
enum class Transition(val label: String) {
    NONE("Langsung"),
    FADE_BLACK("Lewat hitam"),
    FADE_WHITE("Lewat putih"),
}
