package com.velveria.live

/** A screen that takes the whole window over the tabs; null in MainActivity.route shows the tabs. */
sealed class Route {
    data class Editor(val sceneId: String?) : Route()
    data object LiveSetup : Route()
    data object Feed : Route()
}
