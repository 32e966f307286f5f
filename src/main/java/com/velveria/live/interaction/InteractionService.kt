/* SKELETON (to be replaced) */
package com.velveria.live.interaction

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import com.velveria.live.data.InteractionStep

class InteractionService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
    companion object {
        @Volatile var instance: InteractionService? = null
        fun run(steps: List<InteractionStep>, times: Int) {}
    }
}
