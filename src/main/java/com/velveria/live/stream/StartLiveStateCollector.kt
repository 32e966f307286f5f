package com.velveria.live.stream

import com.velveria.live.data.AppState
import kotlinx.coroutines.flow.FlowCollector

class StartLiveStateCollector(private val service: StreamService) : FlowCollector<AppState> {
    /**
     * Every emitted state reapplies both settings, even when neither game volume nor mic changed.
     */
    override suspend fun emit(value: AppState) {
        // Terapkan volume game terbaru tanpa mulai ulang siaran.
        service.applyGameVolume()
        // Terapkan ulang status mic untuk tahap tunggu.
        service.applyMicForWaiting()
    }
}
