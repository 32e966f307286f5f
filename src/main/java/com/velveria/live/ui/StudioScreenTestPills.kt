/*
 * Draws test pills inside a FlowRow: each listed event type gets a pill that sends a test event
 * through app.engine, and a last pill sets the shared customTest state to true, which this class
 * never resets.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velveria.live.app
import com.velveria.live.data.EventType

// One pill per event type that sends a test event, plus one that opens the custom test.
internal class StudioScreenTestPills(private val customTest: MutableState<Boolean>) {
        @Composable
        operator fun invoke(scope: FlowRowScope) {
            // The list order is the order the pills appear in.
            listOf(
                EventType.CHAT, EventType.GIFT, EventType.LIKE,
                EventType.FOLLOW, EventType.SHARE, EventType.JOIN, EventType.DONATION, EventType.VIEWERS
            ).forEach { t ->
                val onClick = remember(t) { { app.engine.sendTest(t) } }
                Pill(t.label, false, onClick)
            }
            // remember keeps one click lambda across recompositions; the loop's lambdas are keyed
            // by t so each pill keeps its own.
            val onClick = remember { { customTest.value = true } }
            Pill("Custom…", false, onClick)
        }
    }
