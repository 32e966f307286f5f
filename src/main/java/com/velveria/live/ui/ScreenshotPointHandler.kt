/*
 * Reports each tap as a position scaled to the layout's current size, along with the target and
 * second values.
 */
package com.velveria.live.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler dialog screenshot point: mengirim titik tap sebagai koordinat 0..1. */
class ScreenshotPointHandler(
    private val onPick: (target: Int, x01: Float, y01: Float, second: Boolean) -> Unit,
    private val target: MutableState<Int>,
    private val second: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { p ->
            val w = size.width.toFloat()
            val h = size.height.toFloat()
            onPick(target.value, (p.x / w).coerceIn(0f, 1f), (p.y / h).coerceIn(0f, 1f), second.value)
        })
    }
}
