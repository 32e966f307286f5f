/*
 * Sends one wake signal per emitted map, ignoring its contents.
 */
package com.velveria.live.stream

import com.velveria.live.engine.ActiveShow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Bangunkan penyiar saat daftar show aktif berubah. */
class WatchersWakeCollector(private val wake: Channel<Unit>) : FlowCollector<Map<String, ActiveShow>> {
    override suspend fun emit(value: Map<String, ActiveShow>) {
        // trySend never suspends, so if the channel cannot take the signal, it is dropped.
        wake.trySend(Unit)
    }
}
