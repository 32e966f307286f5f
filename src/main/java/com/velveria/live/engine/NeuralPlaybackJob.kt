package com.velveria.live.engine

import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/** Task yang memutar file suara Neural lewat MediaPlayer. [finished] diselesaikan saat pemutaran
 * selesai (onCompletionListener) atau saat persiapan/pemutaran gagal.
 */
internal class NeuralPlaybackJob(
    private val engine: LiveEngine,
    private val file: File,
    private val finished: CompletableDeferred<Unit>
) {
    private val mp = MediaPlayer()

    /**
     * Any setup or start failure releases the player and still completes finished, so awaiters
     * never hang.
     */
    fun play(): Result<Unit> = runCatching {
        mp.setDataSource(file.absolutePath)
        // soundVolume is a percentage: 80 gives 0.8 on both channels.
        val v = engine.store.value.soundVolume / 100f
        mp.setVolume(v, v)
        mp.setOnCompletionListener { it.release(); finished.complete(Unit) }
        mp.prepare(); mp.start()
    }.onFailure { mp.release(); finished.complete(Unit) }
}
