/*
 * Enumerates the kinds of element, each pairing a display label with an emoji; the dynamic flag
 * defaults to false and is true only for the kinds that pass it explicitly, which are spread
 * across two separate groups in the list.
 */
package com.velveria.live.data

enum class ElementKind(val label: String, val emoji: String, val dynamic: Boolean = false) {
    TEXT("Teks", "🔤"),
    /**
     * RUNNING_TEXT and LIVE_TICKER share the same base label text, so the suffix on this label
     * keeps the two apart wherever labels are listed.
     */
    RUNNING_TEXT("Teks Berjalan (lama)", "🏃"),
    IMAGE("Gambar", "🖼️"),
    SCREEN("Layar Game", "🎮"),
    SHAPE("Bentuk", "🔷"),
    DIVIDER("Garis", "➖"),
    // ── Dinamis ──
    DYNAMIC_TEXT("Teks Dinamis", "✨", true),
    USERNAME("Nama Penonton", "👤", true),
    CHAT("Chat", "💬", true),
    EVENT_FEED("Feed Event", "📜", true),
    COUNTER("Penghitung", "🔢", true),
    PROGRESS("Target / Goal", "📊", true),
    LEADERBOARD("Papan Skor", "🏆", true),
    TOP_LIKE("Top Like", "❤️", true),
    LIVE_TICKER("Teks Berjalan", "📣", true),
    // ── Konten ──
    VIDEO("Video", "🎥"),
    AUDIO("Audio / Backsound", "🔊"),
    CAMERA("Kamera", "📷"),
    EMBED("Embed / URL", "🔗"),
    // ── Dinamis ──
    AVATAR("Avatar", "🧑", true),
    COMBO("Combo Counter", "⚡", true),
    STICKER_SET("Sticker Set",  "🎁", true),
    PNGTUBER("PNGtuber", "🎤", true),
    SONG_REQUEST("Song Request", "🎧", true),
    LYRICS("Lirik", "🎼", true),
    BUBBLE("Gelembung Foto", "🫧", true),
    TIKTOK_VIDEO("Video TikTok", "🎬", true),
}
