package com.velveria.live.engine

import com.velveria.live.events.LiveEvent
import com.velveria.live.overlay.TikTokVideos

/** Memuat satu bagian klip video untuk sebuah event lewat [TikTokVideos.prepare] dan menunggu hasilnya. */
internal class ClipLoader(
    private val event: LiveEvent,
    private val part: Int
) {
    /**
     * Suspends until this part is prepared; an exception from await propagates.
     */
    suspend fun load(): TikTokVideos.Clip? = TikTokVideos.prepare(event, part).await()
}
