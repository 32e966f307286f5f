/*
 * Shows one toggle pill for each of seven event types, lit when that type is in the settings'
 * text-to-speech set.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velveria.live.data.EventType
import com.velveria.live.data.OverlaySettings

/** Per-event text-to-speech toggles. */
class OverlayTtsRow(private val settings: OverlaySettings) {
    @Composable
    fun invoke(scope: FlowRowScope) {
        // Each pill's click lambda is remembered by its type's ordinal, so the callback stays the
        // same across recompositions.
        listOf(
            EventType.CHAT, EventType.GIFT, EventType.FOLLOW, EventType.SHARE,
            EventType.JOIN, EventType.MEMBER, EventType.DONATION,
        ).forEach { t ->
            Pill(t.label, settings.ttsEvents.contains(t), remember(t.ordinal) {
                {
                    // The toggle checks the current settings s, not the captured settings, then
                    // removes the type if present or adds it.
                    setOverlayTts { s -> s.copy(ttsEvents = if (s.ttsEvents.contains(t)) s.ttsEvents - t else s.ttsEvents + t) }
                }
            })
        }
    }
}
