/*
 * Renders a toggle pill for every event type except VIEWERS, each showing and flipping membership
 * in the element's eventFilter.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.velveria.live.data.Element
import com.velveria.live.data.EventType

class EventFilterPills(
    private val element: Element,
    private val update: ((Element) -> Element) -> Unit,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        EventType.entries.filter { it != EventType.VIEWERS }.forEach { et ->
            Pill(et.label, et in element.eventFilter, {
                // The lambda's own element is used rather than the captured one; a filter holding
                // only the tapped type becomes empty.
                update { it.copy(eventFilter = if (et in it.eventFilter) it.eventFilter - et else it.eventFilter + et) }
            })
        }
    }
}
