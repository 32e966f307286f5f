package com.velveria.live.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Cable
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velveria.live.MainActivity
import com.velveria.live.Route
import com.velveria.live.app
import com.velveria.live.engine.LivePhase
import com.velveria.live.ui.theme.accent
import com.velveria.live.ui.theme.coral
import com.velveria.live.ui.theme.ink
import com.velveria.live.ui.theme.muted
import com.velveria.live.ui.theme.panel
import com.velveria.live.update.Updater

/** Apex of the UI: login gate, bottom tabs, and the focused live/editor/feed view. */
@Composable
fun AppRoot(act: MainActivity) {
    // rememberSaveable keeps the selected tab across activity recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val state by app.store.state.collectAsState()
    val live by app.engine.status.collectAsState()

    // Refresh the account whenever the backend URL changes.
    LaunchedEffect(state.backendUrl) { runCatching { app.account.refresh() } }
    // During a session the screen stays on when the live settings ask for it. The flag is set on
    // the window's root view, so the Feed clearing its own flag on close leaves this one on.
    val keepOn = live.phase != LivePhase.IDLE && state.live.keepScreenOn
    DisposableEffect(keepOn) {
        act.window.decorView.keepScreenOn = keepOn
        KeepScreenOnDisposer(act.window.decorView)
    }

    Box(Modifier.fillMaxSize().background(ink), contentAlignment = Alignment.TopStart) {
        // Until signed in, the login screen blocks the app.
        // Only gate once a backend is configured. LIVE is never gated.
        val gated = state.backendUrl.isNotBlank() &&
            state.backendToken.isBlank() &&
            live.phase == LivePhase.IDLE
        if (gated) {
            // This runs once each time the gate appears. It drops any open route and resets to the
            // first tab, so signing in lands on Studio rather than a stale screen.
            LaunchedEffect(Unit) { act.route = null; tab = 0 }
            // Still surface a pending update download so the user can install it
            // before signing in.
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
                Arrangement.Top, Alignment.Start
            ) {
                UpdateBanner()
                LoginScreen(Modifier.weight(1f))
            }
            // Returning here skips the routed content, so nothing behind the login screen is
            // composed.
            return@Box
        }

            // A non-null route takes the whole screen and hides the header, tabs and bottom bar.
            // Each screen's callback clears the route to return to the tabs.
            when (val route = act.route) {
                is Route.Editor -> EditorScreen(route.sceneId) { act.route = null }
                Route.LiveSetup -> LiveSetupScreen(act) { act.route = null }
                Route.Feed -> FeedScreen { act.route = null }
                null -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The header's action jumps to tab 2, the Sumber tab.
                        TikTokHeader { tab = 2 }
                        UpdateBanner()
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The indices match those sent by BottomBar, and any value outside 0
                            // to 3 falls through to the profile.
                            when (tab) {
                                0 -> StudioScreen(act) { tab = it }
                                1 -> ScenesScreen(act)
                                2 -> SourcesScreen(act)
                                3 -> MoreScreen(act)
                                else -> ProfileScreen()
                            }
                        }
                        BottomBar(tab, act) { tab = it }
                    }
                }
            }
    }
}

/**
 * Slim banner shown while an update is downloading / ready, or waiting for live to end.
 * Reads the process-wide [Updater] state, so it's visible from any screen.
 */
@Composable
fun UpdateBanner() {
    val st by Updater.state.collectAsState()
    val v = st.version
    // The banner hides when no version is known, or when nothing is downloaded, no error is set
    // and progress is negative. Any one of a file, an error or progress of zero or more makes it
    // visible.
    if (v == null || (st.file == null && st.error.isBlank() && st.progress < 0)) return
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(panel, RoundedCornerShape(10.dp))
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Derive the message/action purely from state (no side-effect calls in composition).
        val ready = st.file != null
        // Order matters: an error outranks everything, and waiting for live outranks needing
        // permission. The downloading text with its percentage is only the fallback when there is
        // no file and no error.
        val msg = when {
            st.error.isNotBlank() -> "Update ${v.name} gagal diunduh: ${st.error}"
            st.waitingLive -> "Update ${v.name} siap — dipasang setelah live selesai"
            st.needsPermission -> "Update ${v.name} siap — izinkan pemasangan"
            ready -> "Update ${v.name} siap dipasang"
            else -> "⬇ Mengunduh update ${v.name}… ${st.progress}%"
        }
        // The message takes the remaining width, which keeps the action button at the end of the
        // row.
        Text(msg, Modifier.weight(1f),
            color = if (st.error.isNotBlank()) coral else Color.White, fontSize = 12.sp)
        // While an update waits for live to end, no button is shown even though the file is ready.
        // "Izinkan" and "Pasang" both call the same install action.
        val (label, action) = when {
            st.error.isNotBlank() -> "Ulangi" to { Updater.checkForUpdate(true); Unit }
            ready && !st.waitingLive -> (if (st.needsPermission) "Izinkan" else "Pasang") to { Updater.install(); Unit }
            else -> null to {}
        }
        if (label != null) {
            Text(label,
                Modifier.padding(start = 8.dp)
                    .background(accent, RoundedCornerShape(7.dp))
                    .clickable { action() }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Bottom bar with five tabs (Studio, Scene, Sumber, Alat, Profil) on a panel strip,
 * with a round LIVE button centered above it.
 */
@Composable
private fun BottomBar(selected: Int, activity: MainActivity, onSelect: (Int) -> Unit) {
    // Swap the centered LIVE button to a STOP button while a stream is active.
    val live by app.engine.status.collectAsState()
    // Every phase other than IDLE counts as active, so any non-idle phase shows STOP, and a tap
    // ends the live.
    val liveActive = live.phase != LivePhase.IDLE
    // Keep the bar above the system navigation bar.
    Box(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // The 14dp top padding lowers the strip, so the 58dp button spans from 0 to 58dp while the
        // strip spans from 14 to 68dp. The button rises 14dp above the strip.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(top = 14.dp)
                .height(54.dp)
                .background(panel),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weights add up to 1.5 + 1.5 + 1 + 1 + 1 + 1 = 7, with 3 on each side of the
            // spacer. This puts the spacer exactly at the center, under the TopCenter LIVE button.
            NavItem(tr("Studio"),  Icons.Rounded.Dashboard,     selected == 0, weight = 1.5f) { onSelect(0) }
            NavItem(tr("Scene"),   Icons.Rounded.Layers,        selected == 1, weight = 1.5f) { onSelect(1) }
            Box(Modifier.weight(1f)) // center spot reserved for the floating LIVE button
            NavItem(tr("Sumber"),  Icons.Rounded.Cable,         selected == 2) { onSelect(2) }
            NavItem(tr("Alat"),    Icons.Rounded.Apps,          selected == 3) { onSelect(3) }
            NavItem(tr("Profil"),  Icons.Rounded.AccountCircle, selected == 4) { onSelect(4) }
        }
        // Centered floating LIVE button raised above the strip on its own ring.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = 0.dp)
                .size(58.dp)
                .background(if (liveActive) coral else accent, CircleShape)
                .border(4.dp, ink, CircleShape)
                .clickable {
                    // While live this doubles as the Stop button; otherwise it opens the live setup.
                    if (liveActive) activity.endLive()
                    else activity.route = Route.LiveSetup
                },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    if (liveActive) Icons.Rounded.Stop else Icons.Rounded.Videocam,
                    contentDescription = null, modifier = Modifier.size(20.dp),
                    tint = if (liveActive) Color.White else Color.Black
                )
                Text(
                    tr(if (liveActive) "STOP" else "LIVE"),
                    color = if (liveActive) Color.White else Color.Black,
                    fontSize = 9.sp, fontWeight = FontWeight.Black, lineHeight = 10.sp
                )
            }
        }
    }
}

/**
 * One tab cell that takes the given share of the row's width. Its icon and label turn
 * accent-colored when selected.
 */
@Composable
private fun RowScope.NavItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    weight: Float = 1f,
    onClick: () -> Unit
) {
    val tint = if (selected) accent else muted
    Column(
        modifier = Modifier.weight(weight)
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = tint)
        Text(
            label,
            color = tint,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1
        )
    }
}
