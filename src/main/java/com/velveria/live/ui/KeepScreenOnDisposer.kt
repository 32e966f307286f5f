package com.velveria.live.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Clear keep-screen-on when the composable leaves composition. */
class KeepScreenOnDisposer(private val view: View) : DisposableEffectResult {
    /**
     * Clears the flag unconditionally, even if it was on before composition.
     */
    override fun dispose() { view.keepScreenOn = false }
}
