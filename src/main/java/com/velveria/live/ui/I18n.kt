/*
 * Translates UI strings, keyed by their Indonesian wording, into English when the profile language
 * is "en". The composable reads the app store's state as Compose state and hands it to the pure
 * function. Non-composable code can call that function directly with an explicit language code.
 */
package com.velveria.live.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.velveria.live.app

/**
 * Lokalisasi ringan tanpa library.
 * Kunci translasi = string Bahasa Indonesia. [tr] mengembalikan
 * terjemahan Inggris jika bahasa profil = "en", selain itu teks asli ID.
 *
 * Kunci yang belum ada di [EN] jatuh ke teks aslinya (tidak pernah blank).
 */
@Composable
fun tr(text: String): String {
    // collectAsState subscribes this composition to the store, so changing profile.language
    // recomposes every caller with the new wording.
    val s = app.store.state.collectAsState().value
    return translate(text, s.profile.language)
}

/**
 * Only the exact code "en" uses the table; "id", an empty code or any other value returns the text
 * unchanged. For example, ("Batal", "en") gives "Cancel", while ("Batal", "fr") gives "Batal".
 */
fun translate(text: String, lang: String): String =
    if (lang == "en") EN[text] ?: text else text

/** Pilihan bahasa (kode → label). */
val LANGUAGES = listOf("id" to "Bahasa Indonesia", "en" to "English")

/**
 * Lookups match whole strings exactly, so each key must copy the source text character for
 * character, including "●", "›" and "…". Different keys may share a value: "Sedang live" and "Live
 * sekarang" both become "Live now".
 */
private val EN: Map<String, String> = mapOf(
    "Studio" to "Studio",
    "Scene" to "Scenes",
    "Sumber" to "Sources",
    "Lainnya" to "More",
    "Alat" to "Tools",
    "Keluar" to "Log out",
    "LIVE" to "LIVE",
    "STOP" to "STOP",

    "Studio live gamer" to "Live studio for gamers",
    "Scene aktif" to "Active scene",
    "Edit ›" to "Edit ›",
    "Atur ›" to "Manage ›",
    "Cek sebelum live" to "Pre-live check",
    "Kirim event uji" to "Send a test event",
    "Sedang live" to "Live now",
    "Menyiapkan…" to "Preparing…",
    "Live terakhir" to "Last live",
    "Bagikan" to "Share",
    "Live sekarang" to "Live now",

    "Tata letak overlay untuk live" to "Overlay layouts for your live",
    "Sumber event" to "Event sources",
    "Chat, gift, like & donasi dari tiap platform" to "Chat, gifts, likes & donations from each platform",
    "Siapkan live" to "Live settings",
    "● Mulai Live" to "● Go Live",
    "● Mulai Overlay" to "● Start overlay",
    "Akun" to "Account",
    "Soundboard" to "Soundboard",
    "Overlay & TTS" to "Overlay & TTS",
    "Perawatan HP" to "Phone care",
    "Server" to "Server",
    "Voice" to "Voice",
    "Profil" to "Profile",
    "Belum terhubung" to "Not connected",

    "Hubungkan" to "Connect",
    "Putuskan" to "Disconnect",
    "Batal" to "Cancel",
    "Ulangi" to "Retry",
    "Atur" to "Set up",
    "ENCODER" to "ENCODER",
    "OVERLAY" to "OVERLAY",

    "Velveria merekam layar & kirim RTMP ke banyak platform" to "Velveria records the screen & sends RTMP to many platforms",
    "Live dari app TikTok/YouTube, overlay tampil di layar HP" to "Go live from the TikTok/YouTube app, overlay shows on screen",
    "Tampil di atas aplikasi lain" to "Display over other apps",
    "Izin mikrofon" to "Microphone permission",
    "Tujuan RTMP siap" to "RTMP destination ready",
    "Interaksi live (aksesibilitas)" to "Live interaction (accessibility)",
    "Baterai tanpa batasan" to "Unrestricted battery",
    "Jangan Ganggu (notifikasi tidak terekam)" to "Do Not Disturb (notifications not recorded)",

    "Bahasa" to "Language",
)
