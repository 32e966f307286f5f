/*
 * Pointer handler for the round LIVE button: a single tap sets expanded, which makes Controls show
 * the full panel.
 */
package com.velveria.live.overlay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** 托盘：单击展开。 */
internal suspend fun PointerInputScope.expandTapGestures(expanded: MutableState<Boolean>) {
    detectTapGestures(
        onTap = { expanded.value = true },
    )
}
