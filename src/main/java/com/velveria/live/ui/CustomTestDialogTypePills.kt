package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velveria.live.data.EventType

// One selectable pill per event type; tapping a pill selects that type.
internal class CustomTestDialogTypePills(
  private val typeState: MutableState<EventType>,
) {
  @Composable
  fun invoke(scope: FlowRowScope) {
    // Each pill's click lambda is remembered per ordinal, so it keeps selecting its own type; the
    // highlight follows typeState.
    EventType.entries.forEach { t -> Pill(t.label, t == typeState.value, remember(t.ordinal) { { typeState.value = t } }) }
  }
}
