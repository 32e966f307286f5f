/*
 * Lists the broadcast destination platforms, each with a display label, a two-letter short code
 * and a packed color value.
 */
package com.velveria.live.data

/** Platform tujuan siaran. */
enum class Platform(val label: String, val short: String, val color: Long) {
    /**
     * Hex literals like 0xFFFF2D55 exceed the Int range, so the color field must be a Long.
     */
    TIKTOK("TikTok", "TT", 0xFFFF2D55),
    YOUTUBE("YouTube", "YT", 0xFFFF3D3D),
    FACEBOOK("Facebook", "FB", 0xFF2D7FF9),
    TWITCH("Twitch", "TW", 0xFF9B5CFF),
    KICK("Kick", "KI", 0xFF53FC18),
    INSTAGRAM("Instagram", "IG", 0xFFE1306C),
    GOSH("Gosh", "GO", 0xFFFF8A3D),
    DONATION("Donasi", "Rp", 0xFFFFC23D),
    CUSTOM("RTMP Custom", "RT", 0xFF8A94A6),
    TEST("Tes", "TS", 0xFF6EE7B7),
}
