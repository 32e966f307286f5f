/*
 * Renders the live panel's action buttons into a flow row. In encoder mode, pause and mic buttons
 * send commands to StreamService. In every mode, a feed button switches the activity's route.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velveria.live.MainActivity
import com.velveria.live.Route
import com.velveria.live.data.LiveMode
import com.velveria.live.engine.LivePhase
import com.velveria.live.engine.LiveStatus
import com.velveria.live.stream.StreamService

// Live panel actions: pause and mic toggles in encoder mode, plus a shortcut to the feed.
internal class LivePanelActions(
  private val mode: LiveMode,
  private val status: LiveStatus,
  private val act: MainActivity,
) {
  @Composable
  fun invoke(scope: FlowRowScope) {
    if (mode == LiveMode.ENCODER) {
      // The label follows status.phase, but the click sends the same "pause" command in both
      // states.
      GhostButton(
        if (status.phase == LivePhase.PAUSED) "▶ Lanjut" else "⏸ Jeda",
        onClick = remember(act) { { StreamService.send(act, "pause") } },
      )
      GhostButton(
        if (status.micMuted) "🎙 Nyalakan mic" else "🔇 Bisukan mic",
        onClick = remember(act) { { StreamService.send(act, "mic") } },
      )
    }
    GhostButton("💬 Feed", onClick = remember(act) { { act.route = Route.Feed } })
  }
}
