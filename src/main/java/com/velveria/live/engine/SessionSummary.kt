package com.velveria.live.engine

/** Ringkasan sesi siaran. */
data class SessionSummary(
    val durationMs: Long,
    val gifts: Long,
    val coins: Long,
    val follows: Long,
    val likes: Long,
    val peakViewers: Int,
    val chats: Long,
    val donation: Long,
    val topGifter: String,
)
