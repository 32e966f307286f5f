package com.velveria.live.engine

import com.velveria.live.events.LiveEvent

/**
 * Defaults describe a single-part, unsynced show with no media or duration.
 */
data class ActiveShow(
    val event: LiveEvent,
    val start: Long,
    val until: Long,
    val sticky: Boolean = false,
    val media: String = "",
    val part: Int = 0,      // index du morceau en cours
    val parts: Int = 1,     // nb de morceaux
    val synced: Boolean = false,
    val durationMs: Long = 0L,   // durée en millisecondes
)
