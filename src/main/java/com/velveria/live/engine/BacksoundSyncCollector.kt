package com.velveria.live.engine

import com.velveria.live.data.AppState
import kotlinx.coroutines.flow.FlowCollector

/** Collector state aplikasi: menyelaraskan backsound setiap kali state berubah, selama backsound aktif. */
internal class BacksoundSyncCollector(private val engine: LiveEngine) : FlowCollector<AppState> {
    /**
     * Every state emission triggers a sync while backsound is on; when it is off, state changes
     * are ignored.
     */
    override suspend fun emit(value: AppState): Unit { if (engine.backsoundOn) engine.syncBacksound() }
}
