/*
 * Pointer handler for the folded rail: only a long press clears folded, so plain taps on the rail
 * do nothing.
 */
package com.velveria.live.overlay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** 托盘折叠：长按展开。 */
internal suspend fun PointerInputScope.foldTapGestures(folded: MutableState<Boolean>) {
    detectTapGestures(
        onLongPress = { folded.value = false },
    )
}
