package com.velveria.live.stream

import com.velveria.live.data.EventType
import com.velveria.live.events.LiveEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Pantau riwayat event (bangunkan penyiar saat ada event baru). */
class HistoryWakeCollector(private val bubblesIdle: AtomicBoolean, private val wake: Channel<Unit>) :
    FlowCollector<List<LiveEvent>> {
    override suspend fun emit(value: List<LiveEvent>) {
        // Only the first entry is checked, as the newest event; an empty history wakes nothing.
        val event = value.firstOrNull() ?: return
        // LIKE/JOIN/VIEWERS hanya membangunkan saat gelembung sedang diam.
        if (!bubblesIdle.get() &&
            (event.type == EventType.LIKE || event.type == EventType.JOIN || event.type == EventType.VIEWERS)
        )
            return
        // Every other event type wakes regardless of bubble state.
        wake.trySend(Unit)
    }
}
