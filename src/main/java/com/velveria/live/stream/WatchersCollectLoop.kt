package com.velveria.live.stream

import com.velveria.live.app
import kotlinx.coroutines.channels.Channel

/** Pantau daftar show aktif (bangunkan penyiar saat berubah). */
class WatchersCollectLoop(private val wake: Channel<Unit>) {
    /**
     * Suspends for as long as shows emits; stopping requires cancelling the calling coroutine.
     */
    suspend operator fun invoke() {
        app.engine.shows.collect(WatchersWakeCollector(wake))
    }
}
