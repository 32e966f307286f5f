package com.velveria.live.songs

/** A queued song: from a chat request (with its YouTube url) or the phone's own player. */
data class Song(
    val title: String,
    val artist: String,
    val url: String,
    val durationSec: Long,
    val requester: String = "",
    val fromPhone: Boolean = false,
)

/** One timed line of synced lyrics. */
data class LyricLine(val timeMs: Long, val text: String)

/** What the song request shows: the current song, its position and lyrics, the queue and the last message. */
data class SongState(
    val now: Song? = null,
    val positionMs: Long = 0,
    val queue: List<Song> = emptyList(),
    val lyrics: List<LyricLine> = emptyList(),
    val lyricsNote: String = "",
    val message: String = "",
)
