/*
 * Holds an immutable snapshot of a live session's totals and per-user score tables; counter reads
 * one total by CounterKind, and top and topLikes rank the two score maps.
 */
package com.velveria.live.events

import com.velveria.live.data.CounterKind

data class SessionStats(
    val likes: Long = 0,
    val gifts: Long = 0,
    val coins: Long = 0,
    val follows: Long = 0,
    val shares: Long = 0,
    val chats: Long = 0,
    val viewers: Int = 0,
    val donationTotal: Long = 0,
    val peakViewers: Int = 0,
    val scores: Map<String, ScoreRow> = emptyMap(),
    val likeScores: Map<String, ScoreRow> = emptyMap(),
    val viewerSeen: Map<String, Long> = emptyMap(),
) {
    fun counter(k: CounterKind): Long = when (k) {
        CounterKind.LIKES -> likes
        CounterKind.GIFTS -> gifts
        CounterKind.COINS -> coins
        CounterKind.FOLLOWS -> follows
        CounterKind.SHARES -> shares
        CounterKind.VIEWERS -> viewers.toLong()
        CounterKind.CHATS -> chats
        CounterKind.DONATION_TOTAL -> donationTotal
    }
    /**
     * Ranks all rows by descending score and keeps the first n; an n of 0 gives an empty list, and
     * a negative n makes take throw.
     */
    fun top(n: Int): List<ScoreRow> = scores.values.sortedByDescending { it.score }.take(n)
    fun topLikes(n: Int): List<ScoreRow> = likeScores.values.sortedByDescending { it.score }.take(n)
}
