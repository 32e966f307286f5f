/*
 * The Sources tab: one card per saved connection, in platform order, with the connector's status
 * and its action, the target (and key) fields, the AUTO toggle and the TikTok lock; the Donasi
 * card shows the webhook addresses of the account's donation channel.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velveria.live.MainActivity
import com.velveria.live.app
import com.velveria.live.data.ConnectionConfig
import com.velveria.live.data.OTHER_PLATFORMS
import com.velveria.live.data.Platform
import com.velveria.live.events.ConnState
import com.velveria.live.ui.theme.accent
import com.velveria.live.ui.theme.coral
import com.velveria.live.ui.theme.line
import kotlinx.coroutines.launch

/** Donation platforms whose webhook address the Donasi card lists. */
private val DONATION_PLATFORMS = listOf("saweria")

/** What each connector reads from its config; the TikTok key is used only without a server. */
private fun sourceInfo(p: Platform, server: Boolean): SourceInfo = when (p) {
    Platform.TIKTOK -> SourceInfo("Username TikTok", "@username atau link live",
        if (server) null else "API key EulerStream", "Akun yang sedang live: chat, gift, like, follow, share.")
    Platform.YOUTUBE -> SourceInfo("Video / channel YouTube", "ID video, link live, atau @channel",
        help = "Chat, Super Chat & member dari live chat.")
    Platform.TWITCH -> SourceInfo("Channel Twitch", "nama channel atau link twitch.tv", help = "Chat, bits & sub, dibaca tanpa login.")
    Platform.KICK -> SourceInfo("Channel Kick", "nama channel atau link kick.com", help = "Chat & sub dari chatroom publik.")
    Platform.FACEBOOK -> SourceInfo("ID live video Facebook", "ID atau link video live", "Access token",
        "Komentar live lewat Graph API.")
    else -> SourceInfo("", "", help = "Donasi masuk lewat Server Velveria: tempel alamat webhook di platform donasimu.")
}

@Composable
fun SourcesScreen(act: MainActivity) {
    val s by app.store.state.collectAsState()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(tr("Sumber event"), tr("Chat, gift, like & donasi dari tiap platform"))
        s.connections.sortedBy { it.platform.ordinal }.forEach { conn ->
            key(conn.platform) { SourceCard(conn, sourceInfo(conn.platform, s.backendUrl.isNotBlank())) }
        }
        Gap(12)
    }
}

@Composable
private fun SourceCard(conn: ConnectionConfig, info: SourceInfo) {
    val c = app.engine.connectors[conn.platform] ?: return
    val st by c.status.collectAsState()
    val acct by app.account.account.collectAsState()
    // A locked account's TikTok target is pinned by the account (AccountRepo.applyLock).
    val locked = conn.platform == Platform.TIKTOK && acct?.tiktokLocked == true
    var target by remember(conn.target) { mutableStateOf(conn.target) }
    var apiKey by remember(conn.apiKey) { mutableStateOf(conn.apiKey) }
    val edited = conn.copy(target = if (locked) conn.target else target.trim(), apiKey = apiKey.trim())
    val on = st.state == ConnState.ON
    // The package's gate of this source, when the account lacks it: the card then offers nothing.
    val shut = when (conn.platform) { in OTHER_PLATFORMS -> "otherPlatforms"; Platform.DONATION -> "donations"; else -> null }
        ?.takeUnless { allowed(it) }

    Slab(if (on) accent.copy(0.5f) else line) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlatformDot(conn.platform, dp = 26, live = on)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(conn.platform.label, fontWeight = FontWeight.Bold)
                // A source without a target (Donasi) counts as set up.
                Text(tr(connTitle(st, if (info.targetLabel.isEmpty()) conn.platform.label else conn.target)) +
                    if (on) " · ${st.received} event" else "", color = connColor(st.state), fontSize = 12.sp)
            }
            if (shut == null) Pill("AUTO", conn.autoAtGoLive) { app.store.saveConnection(conn.copy(autoAtGoLive = !conn.autoAtGoLive)) }
        }
        if (shut != null) { Locked(shut); return@Slab }
        if (locked) Hint("${conn.target} · 🔒 dikunci paket")
        else if (info.targetLabel.isNotEmpty()) Field(info.targetLabel, target, { target = it }, placeholder = info.placeholder)
        info.keyLabel?.let { Field(it, apiKey, { v -> apiKey = v }, password = true) }
        Hint(info.help)
        if (conn.platform == Platform.DONATION) DonationHooks()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val a = connAction(conn.platform, st.state)
            // Connecting saves the fields first, as the connector reads the saved config.
            ActionButton(tr(a.label), color = if (a.primary) accent else coral,
                onClick = if (a.primary) ({ app.engine.saveAndConnect(edited) }) else a.run)
            if (edited != conn) GhostButton("Simpan") { app.store.saveConnection(edited) }
        }
    }
}

/** The account's donation channel: a webhook address per platform, which ones have sent, and a reset. */
@Composable
private fun DonationHooks() {
    val token = app.store.state.collectAsState().value.backendToken
    val scope = rememberCoroutineScope()
    var channel by remember { mutableStateOf("") }
    var seen by remember { mutableStateOf(emptyMap<String, Long>()) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(token) {
        runCatching { app.account.donationStatus() }
            .onSuccess { (ch, s) -> channel = ch; seen = s; error = "" }
            .onFailure { error = it.message ?: "Gagal" }
    }
    if (channel.isBlank()) { Hint(error.ifBlank { "Memuat alamat webhook…" }); return }
    Label("Alamat webhook")
    DONATION_PLATFORMS.forEach { p ->
        Text(p + if (p in seen) " ✓ sudah terhubung" else "", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        SelectionContainer { Text(app.account.webhookUrl(p, channel), fontSize = 12.sp) }
    }
    if (error.isNotBlank()) Hint(error)
    GhostButton("Ganti alamat") {
        scope.launch {
            runCatching { app.account.resetDonation() }
                .onSuccess { channel = it; seen = emptyMap(); error = "" }
                .onFailure { error = it.message ?: "Gagal" }
        }
    }
}
