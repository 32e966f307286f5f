/*
 * Renders one row of a lazy feed. The row finds its event in the held list by index and draws it
 * with EventLine inside a rounded box. Chat events get one background colour and every other type
 * gets another. The shared `big` state changes both the padding and the text size, so flipping it
 * recomposes every row that reads it.
 */
package com.velveria.live.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velveria.live.data.EventType
import com.velveria.live.events.LiveEvent
import com.velveria.live.ui.theme.Panel
import com.velveria.live.ui.theme.Panel2

class FeedItemContent(
    private val items: List<LiveEvent>,
    private val big: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val ev = items[index]
        Box(
            Modifier
                .background(if (ev.type == EventType.CHAT) Panel else Panel2, RoundedCornerShape(8.dp))
                .padding(if (big.value) 14.dp else 10.dp),
        ) {
            if (big.value) {
                // With big on, text shows at 20sp; otherwise EventLine keeps the surrounding
                // style.
                ProvideTextStyle(TextStyle(fontSize = 20.sp)) {
                    EventLine(ev)
                }
            } else EventLine(ev)
        }
    }
}
