/*
 * Every 500 ms, removes toasts whose until has passed, until the scope is cancelled; a toast may
 * outlive its time by up to half a second.
 */
package com.velveria.live.overlay

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pruneToasts(items: SnapshotStateList<FloatingService.Toast>) {
    while (isActive) {
        delay(500)
        val now = System.currentTimeMillis()
        items.removeAll { it.until < now }
    }
}
