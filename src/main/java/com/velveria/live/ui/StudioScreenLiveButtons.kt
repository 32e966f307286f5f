/*
 * Renders the studio's live controls into a flow row: one button starts or ends a session
 * depending on whether the phase is IDLE, and another opens FrameActivity.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.velveria.live.MainActivity
import com.velveria.live.engine.LivePhase
import com.velveria.live.engine.LiveStatus
import com.velveria.live.ui.theme.accent
import com.velveria.live.ui.theme.coral

// Start/end session button and the frame window launcher.
internal class StudioScreenLiveButtons(
  private val statusState: State<LiveStatus>,
  private val act: MainActivity,
) {
  @Composable
  fun invoke(scope: FlowRowScope) {
    // The label and colour use the phase at composition. The click reads statusState.value again,
    // so it acts on the current phase.
    ActionButton(
        if (statusState.value.phase == LivePhase.IDLE) "▶ Mulai sesi" else "■ Akhiri sesi",
        color = if (statusState.value.phase == LivePhase.IDLE) accent else coral,
        onClick = remember(statusState, act) { { if (statusState.value.phase == LivePhase.IDLE) act.goLive() else act.endLive() } },
      )
      GhostButton(
        "⛶ Frame",
        onClick = remember(act) { { act.startActivity(android.content.Intent(act, com.velveria.live.FrameActivity::class.java)) } },
      )
  }
}
