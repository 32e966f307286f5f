/*
 * Collects the hub's history flow, feeding each list to a HistoryWakeCollector that shares this
 * idle flag and wake channel.
 */
package com.velveria.live.stream

import com.velveria.live.app
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel

class HistoryCollectLoop(private val bubblesIdle: AtomicBoolean, private val wake: Channel<Unit>) {
    suspend operator fun invoke() {
        app.engine.hub.history.collect(HistoryWakeCollector(bubblesIdle, wake))
    }
}
