package com.velveria.live.stream

/** Dipanggil saat mpCallback berhenti: hentikan siaran. */
class MpCallbackStopLive(private val service: StreamService) {
    /**
     * Suspends until stopLive returns; no reason text is passed, unlike the encoder-failure path.
     */
    suspend operator fun invoke() {
        service.stopLive()
    }
}
