/*
 * Every incoming live event goes through emit. It records the event at the front of a bounded
 * history and folds it into session counters, viewer first-seen times and two leaderboards (likes,
 * and gifts plus donations). Only then does it broadcast the event on a shared flow. History and
 * stats are StateFlows, each replaced by atomic update calls, while follower keys sit in a
 * synchronized set. resetSession clears followers, history and stats, optionally seeding the gift
 * leaderboard.
 */
package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.Collections

/** Pusat semua event masuk + rekap + skor leaderboard. */
class EventHub {
    /**
     * There is no replay, so late subscribers miss past events. Up to 256 unread events are
     * buffered for slow collectors.
     */
    private val _events = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<LiveEvent> = _events.asSharedFlow()

    private val _history = MutableStateFlow<List<LiveEvent>>(emptyList())
    val history: StateFlow<List<LiveEvent>> = _history.asStateFlow()

    private val _stats = MutableStateFlow(SessionStats())
    val stats: StateFlow<SessionStats> = _stats.asStateFlow()

    /**
     * This is read on every emit, so lowering it trims the history on the next event.
     */
    var historyLimit: Int = 300
    /**
     * This is evaluated on each GIFT event, so a toggle takes effect immediately.
     */
    var scoreByCount: () -> Boolean = { false }
    /**
     * Keys are "platformShort:user", the same form used for viewerSeen and the score maps.
     */
    private val followed = Collections.synchronizedSet(mutableSetOf<String>())

    fun isFollowed(e: LiveEvent) = e.isFollower || followed.contains("${e.platform.short}:${e.user}")

    fun emit(e: LiveEvent) {
        if (e.type == EventType.FOLLOW || e.isFollower) followed.add("${e.platform.short}:${e.user}")
        // The history is newest first. At 300 entries with the default limit, a new event pushes
        // out the oldest.
        _history.update { (listOf(e) + it).take(historyLimit) }
        _stats.update { s ->
            val key = "${e.platform.short}:${e.user}"
            val isTest = e.platform == Platform.TEST
            var seen = s.viewerSeen
            // This keeps only the first sighting time per key. TEST events and blank users are
            // never recorded.
            if (!isTest && e.user.isNotBlank() && key !in seen) seen = seen + (key to e.time)
            when (e.type) {
                EventType.CHAT -> s.copy(chats = s.chats + 1, viewerSeen = seen)
                EventType.LIKE -> {
                    var ls = s.likeScores
                    if (!isTest && e.user.isNotBlank()) {
                        val prev = ls[key]
                        // A blank avatar on the new event keeps the previously stored one.
                        ls = ls + (key to ScoreRow(
                            e.user, e.nickname,
                            (prev?.score ?: 0L) + e.count,
                            e.avatar.ifBlank { prev?.avatar ?: "" }
                        ))
                    }
                    s.copy(likes = s.likes + e.count, likeScores = ls, viewerSeen = seen)
                }
                EventType.FOLLOW -> s.copy(follows = s.follows + 1, viewerSeen = seen)
                EventType.SHARE -> s.copy(shares = s.shares + 1, viewerSeen = seen)
                // Viewer-count updates carry no user, so viewerSeen is left untouched here.
                EventType.VIEWERS -> s.copy(
                    viewers = e.viewers,
                    peakViewers = maxOf(s.peakViewers, e.viewers)
                )
                EventType.GIFT -> {
                    // With a count of 5, a totalValue of 3 gives 5 points; a totalValue of 50
                    // gives 50.
                    val points = if (scoreByCount()) e.count.toLong() else e.totalValue.coerceAtLeast(e.count.toLong())
                    var sc = s.scores
                    // Only TEST-platform gifts are kept off the leaderboard.
                    if (!isTest) {
                        val prev = sc[key]
                        sc = sc + (key to ScoreRow(
                            e.user, e.nickname, (prev?.score ?: 0L) + points,
                            e.avatar.ifBlank { prev?.avatar ?: "" }
                        ))
                    }
                    s.copy(
                        gifts = s.gifts + e.count, coins = s.coins + e.totalValue,
                        scores = sc, viewerSeen = seen
                    )
                }
                EventType.DONATION -> {
                    var sc = s.scores
                    if (!isTest) {
                        val prev = sc[key]
                        sc = sc + (key to ScoreRow(
                            e.user, e.nickname, (prev?.score ?: 0L) + e.coins / 100,
                            e.avatar.ifBlank { prev?.avatar ?: "" }
                        ))
                    }
                    s.copy(donationTotal = s.donationTotal + e.coins, scores = sc, viewerSeen = seen)
                }
                else -> s.copy(viewerSeen = seen)
            }
        }
        // This runs after both state updates, so collectors reacting to the event already see it
        // in history and stats. tryEmit never suspends, and it drops the broadcast when the buffer
        // is full.
        _events.tryEmit(e)
    }

    /** Reset sesi; skor pemberi hadiah bisa dibawa dari sesi sebelumnya. */
    fun resetSession(carryScores: Map<String, ScoreRow> = emptyMap()) {
        // The event flow is not touched, so collectors stay attached across sessions.
        followed.clear()
        _stats.value = SessionStats(scores = carryScores)
        _history.value = emptyList()
    }
}
