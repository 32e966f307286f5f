/*
 * Turns hub events into host toasts. It filters events by the overlay's notification settings,
 * keeps only one toast each for likes and joins, and holds the list to four toasts, newest first.
 */
package com.velveria.live.overlay

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.velveria.live.app
import com.velveria.live.data.EventType

internal suspend fun collectEventNotifications(items: SnapshotStateList<FloatingService.Toast>) {
    // Counter that gives each toast a unique, rising id, which the Toasts composable uses as its
    // key.
    var sn = 0L
    app.hub.events.collect { e ->
        if (e.type !in app.store.value.overlay.hostNotifEvents) return@collect
        if (e.type == EventType.VIEWERS) return@collect // 在看人数不走事件通知
        val big = e.type == EventType.GIFT || e.type == EventType.DONATION ||
            e.type == EventType.FOLLOW || e.type == EventType.SHARE || e.type == EventType.MEMBER
        // 高频事件（点赞/进入）只保留最新一条：同类旧 toast 立刻移除
        if (e.type == EventType.LIKE || e.type == EventType.JOIN) items.removeAll { it.e.type == e.type }
        // Gift, donation, follow, share and member toasts stay 7 s; others stay 4 s, until
        // pruneToasts drops them.
        items.add(0, FloatingService.Toast(sn++, e, System.currentTimeMillis() + if (big) 7000 else 4000))
        // Inserts go to index 0, so trimming from the end drops the oldest: a fifth toast removes
        // the fourth-oldest.
        while (items.size > 4) items.removeAt(items.lastIndex)
    }
}
