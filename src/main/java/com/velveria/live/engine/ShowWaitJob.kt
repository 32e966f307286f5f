package com.velveria.live.engine

import com.velveria.live.data.Element
import com.velveria.live.events.LiveEvent
import com.velveria.live.overlay.MediaHub
import kotlinx.coroutines.delay

/** Task di [LiveEngine.show]: menunggu foto avatar siap (paling lama 2,5 dt), lalu menampilkan elemen. */
internal class ShowWaitJob(
    private val face: Pair<String, Int>,
    private val event: LiveEvent,
    private val element: Element,
    private val engine: LiveEngine
) {
    suspend fun run() {
        val start = System.currentTimeMillis()
        while (true) {
            val elapsed = System.currentTimeMillis() - start
            // Foto wajah siap, atau foto penuh siap setelah 1,2 dt, atau batas 2,5 dt tercapai.
            if (MediaHub.remoteImage(face.first, face.second) != null ||
                (face.second > 0 && MediaHub.remoteImage(event.avatar) != null && elapsed >= 1200) ||
                elapsed >= 2500) break
            // Polls every 40 ms, about 62 checks before the 2.5 s limit.
            delay(40)
        }
        // Cleared before reveal, so the element is no longer marked as waiting once shown.
        engine.waitingFace.remove(element.id)
        engine.reveal(element, event)
    }
}
