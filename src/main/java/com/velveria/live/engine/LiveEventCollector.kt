package com.velveria.live.engine

import com.velveria.live.events.LiveEvent
import kotlinx.coroutines.flow.FlowCollector

/** Collector yang meneruskan setiap [LiveEvent] ke [LiveEngine.onEvent]. */
internal class LiveEventCollector(private val engine: LiveEngine) : FlowCollector<LiveEvent> {
    /**
     * Suspends until engine.onEvent returns, so each event is handled before the next.
     */
    override suspend fun emit(value: LiveEvent): Unit { engine.onEvent(value) }
}
