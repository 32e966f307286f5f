/*
 * Renders a pill for each of eight fixed event types in a flow row, shown active when
 * settings.hostNotifEvents contains that type; a tap hands setOverlayTts an updater that flips
 * that type's membership in the set.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.velveria.live.data.EventType
import com.velveria.live.data.OverlaySettings

class OverlayTtsEventPillsContent(
    private val settings: OverlaySettings,
) {
    @Composable
    fun FlowRowScope.Content() {
        listOf(
            EventType.CHAT, EventType.GIFT, EventType.LIKE, EventType.FOLLOW,
            EventType.SHARE, EventType.JOIN, EventType.MEMBER, EventType.DONATION,
        ).forEach { type ->
            // Each pill toggles host notifications for its event type
            Pill(type.label, settings.hostNotifEvents.contains(type)) {
                // The check reads cur rather than the captured settings, so the flip is applied to
                // whatever state setOverlayTts passes in.
                setOverlayTts { cur ->
                    cur.copy(hostNotifEvents = if (cur.hostNotifEvents.contains(type)) cur.hostNotifEvents - type else cur.hostNotifEvents + type)
                }
            }
        }
    }
}
