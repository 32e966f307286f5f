/*
 * Lists the three audio output routes, each with a display label.
 */
package com.velveria.live.stream

enum class AudioRoute(val label: String) {
    SPEAKER("Speaker HP"),
    WIRED("Earphone kabel"),
    BLUETOOTH("Earphone Bluetooth")
}
