package com.velveria.live.engine

import kotlinx.coroutines.CompletableDeferred

/** Task yang menunggu sampai suara Neural selesai diputar. */
internal class NeuralAwaitJob(
    private val finished: CompletableDeferred<Unit>
) {
    /**
     * Returns after play completes finished, by completion or failure.
     */
    suspend fun run() { finished.await() }
}
