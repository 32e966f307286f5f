/*
 * Renders the TikTok connection header row, and maps each connection state to an action, a color
 * and a title. TikTokHeader reads the live status from the TikTok connector in app.engine, the
 * saved connection from app.store and the account flag, and recomposes whenever any of those flows
 * emits. The action button opens source settings when no target is set; otherwise it runs the
 * engine connect or disconnect chosen by connAction. The AUTO box writes a flipped autoAtGoLive
 * back to the store.
 */
package com.velveria.live.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velveria.live.app
import com.velveria.live.data.Platform
import com.velveria.live.events.ConnState
import com.velveria.live.events.ConnStatus
import com.velveria.live.ui.theme.accent
import com.velveria.live.ui.theme.amber
import com.velveria.live.ui.theme.coral
import com.velveria.live.ui.theme.line
import com.velveria.live.ui.theme.muted
import com.velveria.live.ui.theme.panel

// Header TikTok: berisi USERNAME + status koneksi + AUTO + tombol aksi langsung.
// Statusnya NYATA dari connector, bukan dihias.

fun connAction(p: Platform, s: ConnState): ConnAction = when (s) {
    // OFF offers a primary connect; the lambda is built here but calls app.engine only when the
    // button is tapped.
    ConnState.OFF -> ConnAction("Hubungkan", true) { app.engine.connect(p) }
    // Connecting and waiting share one non-primary cancel, which is just a disconnect, so a
    // pending attempt can be stopped.
    ConnState.CONNECTING, ConnState.WAITING -> ConnAction("Batal", false) { app.engine.disconnect(p) }
    ConnState.ON -> ConnAction("Putuskan", false) { app.engine.disconnect(p) }
    // Gagal: coba lagi connector yang sama.
    ConnState.ERROR -> ConnAction("Ulangi", true) { app.engine.connect(p) }
}

/**
 * One color per state, reused below for the status dot and for the title text outside OFF.
 */
fun connColor(s: ConnState): Color = when (s) {
    ConnState.OFF -> muted
    ConnState.CONNECTING, ConnState.WAITING -> amber
    ConnState.ON -> accent
    ConnState.ERROR -> coral
}

/** Satu kalimat tentang SITUASI, bukan muntahan: WAITING = "menunggu", bukan "gagal". */
fun connTitle(st: ConnStatus, target: String): String = when (st.state) {
    ConnState.OFF -> if (target.isBlank()) "Belum diatur" else "Belum terhubung"
    ConnState.CONNECTING -> st.message.ifBlank { "Menghubungkan…" }
    ConnState.WAITING -> st.message.ifBlank { "Menunggu live…" }
    // The message is appended and then trimmed, so a blank message yields plain "Terhubung" with
    // no trailing space.
    ConnState.ON -> "Terhubung ${st.message}".trim()
    ConnState.ERROR -> st.message.ifBlank { "Gagal" }
}

@Composable
fun TikTokHeader(openSources: () -> Unit) {
    // With no TikTok connector, or no TikTok entry in the store's connections, the composable
    // returns early and draws nothing.
    val c = (app.engine.connectors[Platform.TIKTOK] ?: return)
    val st by c.status.collectAsState()
    val s by app.store.state.collectAsState()
    val acct by app.account.account.collectAsState()
    val conn = s.connections.find { it.platform == Platform.TIKTOK } ?: return
    // Locked only when an account is loaded and its tiktokLocked is true; a null account counts as
    // unlocked.
    val locked = acct?.tiktokLocked == true
    val target = conn.target.ifBlank { "" }
    val configured = target.isNotBlank()
    val col = connColor(st.state)
    // Alpha swings from 0.35 to 1 over 700 ms and back, forever; it is applied to the dot only in
    // CONNECTING or WAITING, so the dot pulses only while an attempt is pending.
    val pulse = rememberInfiniteTransition("p").animateFloat(
        0.35f, 1f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "a"
    )

    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(panel)
            .border(1.dp, if (st.state == ConnState.ON) accent.copy(0.5f) else line, RoundedCornerShape(10.dp))
            .padding(start = 10.dp, top = 6.dp, bottom = 6.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Identitas: ikon platform + titik status.
        PlatformDot(Platform.TIKTOK, dp = 26, live = st.state == ConnState.ON)
        Box(
            Modifier
                .padding(start = 8.dp).size(8.dp)
                .alpha(if (st.state == ConnState.CONNECTING || st.state == ConnState.WAITING) pulse.value else 1f)
                .background(col, CircleShape)
        )

        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            // In OFF the title is picked here from configured rather than from connTitle, and
            // drawn white; every other state uses connTitle in the state color.
            Text(
                if (st.state == ConnState.OFF) (if (configured) tr("Belum terhubung") else "TikTok belum diatur") else connTitle(st, target),
                color = if (st.state == ConnState.OFF) Color.White else col,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                buildString {
                    // Parts are joined with " · ", e.g. "@name · 🔒 dikunci paket · 42 event" when
                    // the account is locked and the state is ON with 42 events received.
                    append(if (configured) target else "Ketuk Atur untuk isi @username")
                    if (locked) append(" · 🔒 dikunci paket")
                    if (st.state == ConnState.ON) append(" · ${st.received} event")
                },
                color = muted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }

        // AUTO — sambung otomatis saat live mulai. Cukup kotaknya yang berubah warna:
        // isi berwarna = aktif. Kotak kosong + teks redup = mati.
        Box(
            Modifier
                .padding(horizontal = 4.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (conn.autoAtGoLive) accent.copy(0.18f) else Color.Transparent)
                .border(1.dp, if (conn.autoAtGoLive) accent else line, RoundedCornerShape(6.dp))
                .clickable { app.store.saveConnection(conn.copy(autoAtGoLive = !conn.autoAtGoLive)) }
                .padding(horizontal = 7.dp, vertical = 5.dp)
        ) {
            // The label mirrors the box fill, accent when autoAtGoLive is on and muted when off;
            // tapping the box saves a copy with the flag flipped, and the new store state
            // recomposes this row.
            Text(
                "AUTO",
                color = if (conn.autoAtGoLive) accent else muted,
                fontSize = 10.sp, fontWeight = FontWeight.Black
            )
        }

        // Aksi langsung. Tak ada target → buka pengaturan sumber.
        val (lbl, bg, onClick) = when {
            // Without a target the button is always "Atur" on accent and opens source settings,
            // never touching the connector.
            !configured -> Triple("Atur", accent, openSources)
            else -> connAction(Platform.TIKTOK, st.state).let {
                // Primary actions get the accent background and the rest get coral, so connect and
                // retry look different from cancel and disconnect.
                Triple(tr(it.label), if (it.primary) accent else coral, it.run)
            }
        }

        // Text is black on the accent background and white on coral, matching whichever background
        // was picked above.
        Box(
            Modifier.clip(RoundedCornerShape(7.dp)).background(bg)
                .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp)
        ) { Text(lbl, color = if (bg == accent) Color.Black else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}
