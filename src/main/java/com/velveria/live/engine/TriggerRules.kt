/*
 * Ranks live events and checks them against triggers. outranks compares events by the type tier
 * from tier, and breaks ties between two gifts or two donations by total value. matches stops at
 * the first trigger rule that the event fails.
 */
package com.velveria.live.engine

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.data.Trigger
import com.velveria.live.events.LiveEvent

/**
 * A higher tier means higher priority. For example, CHAT (4) outranks LIKE (2).
 */
private fun tier(e: LiveEvent): Int = when (e.type) {
    EventType.GIFT, EventType.DONATION -> 5
    EventType.CHAT -> 4
    EventType.FOLLOW, EventType.SHARE, EventType.MEMBER -> 3
    EventType.LIKE -> 2
    EventType.JOIN -> 1
    EventType.VIEWERS -> 0
}

fun outranks(a: LiveEvent, b: LiveEvent): Boolean {
    val ta = tier(a); val tb = tier(b)
    if (ta != tb) return ta > tb
    // Dua hadiah/donasi sejenis: yang bernilai lebih tinggi menang.
    if (a.type == b.type && (a.type == EventType.GIFT || a.type == EventType.DONATION)) {
        if (a.totalValue != b.totalValue) return a.totalValue > b.totalValue
    }
    // If the tiers are equal and value does not decide, the result is true, so outranks(b, a) is
    // also true.
    return true
}

fun Trigger.matches(e: LiveEvent, followed: Boolean = e.isFollower): Boolean {
    if (!enabled) return false
    if (followerOnly && !followed) return false
    if (condition.isNotBlank() && !Conditions.eval(condition, e)) return false
    // TEST events pass any platform restriction.
    if (platform != null && platform != e.platform && e.platform != Platform.TEST) return false
    if (e.type !in events) return false
    if (giftName.isNotBlank() && e.type == EventType.GIFT &&
        !e.gift.equals(giftName, true)) return false
    // minCount applies only to gift and like counts.
    if ((e.type == EventType.GIFT || e.type == EventType.LIKE) && e.count < minCount) return false
    if (e.type == EventType.DONATION && e.coins < minAmount) return false
    if (keyword.isNotBlank() && e.type == EventType.CHAT &&
        !e.comment.contains(keyword, true)) return false
    if (userFilter.isNotBlank()) {
        val f = userFilter.trim()
        // A leading @ requires an exact username match that ignores case. Otherwise a substring of
        // the username or nickname is enough.
        val ok = if (f.startsWith("@"))
            e.user.equals(f.removePrefix("@"), true)
        else e.user.contains(f, true) || e.nickname.contains(f, true)
        if (!ok) return false
    }
    return true
}
