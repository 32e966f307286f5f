package com.velveria.live.events

import kotlinx.serialization.Serializable

/** Satu baris leaderboard. */
@Serializable
data class ScoreRow(val user: String, val nickname: String, val score: Long, val avatar: String = "")
