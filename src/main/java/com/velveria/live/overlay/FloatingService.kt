/*
 * Runs the live overlay as a foreground service that is its own lifecycle and saved-state owner,
 * so Compose views can live in windows added straight to the WindowManager. onCreate adds three
 * overlay windows: the scene canvas, the floating controls and the toasts. It then starts
 * coroutines in lifecycleScope that feed toasts, prune them, redraw the scene every 16 ms and send
 * a heartbeat every minute. The toasts list is shared: collectEventNotifications adds to it,
 * pruneToasts removes from it, and Toasts draws it. onDestroy removes every added window and marks
 * the lifecycle DESTROYED, which cancels those coroutines.
 */
package com.velveria.live.overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.velveria.live.R
import com.velveria.live.app
import com.velveria.live.data.ConnectionConfig
import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.engine.LivePhase
import com.velveria.live.events.ConnState
import com.velveria.live.events.LiveEvent
import com.velveria.live.stream.StopLiveHeartbeat
import com.velveria.live.ui.EventLine
import com.velveria.live.ui.PlatformDot
import com.velveria.live.ui.connAction
import com.velveria.live.ui.connColor
import com.velveria.live.ui.connTitle
import com.velveria.live.ui.theme.coral
import com.velveria.live.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background of the expanded panel and of each toast bubble.
 */
internal val PanelBg = Color(0xF00A0A0A)

/**
 * A slightly more transparent dark, used for the rail, the LIVE button and inactive chips.
 */
internal val RailBg = Color(0xE60A0A0A)

/**
 * Grey used for empty-state hints.
 */
internal val Dim = Color(0xFF9A9A9A)

/**
 * Green used for the LIVE label, the active chip and primary connection actions.
 */
internal val OnGreen = Color(0xFF2EE58A)

/**
 * Overlay mode: a foreground service that keeps the live session running while the user is in
 * the TikTok/YouTube app. It adds three windows over other apps: the scene's ABOVE layer, the
 * floating control (connections, chat history, end live) and the host event toasts.
 */
class FloatingService : Service(), LifecycleOwner, SavedStateRegistryOwner {

    // id is the Compose key, e is the event drawn by EventLine, and until is the wall-clock
    // millisecond after which pruneToasts removes the toast.
    data class Toast(val id: Long, val e: LiveEvent, val until: Long)

    companion object {
        /**
         * Because this uses startForegroundService, onStartCommand must reach startForeground soon
         * after; it does so on every start.
         */
        fun start(ctx: Context) =
            ctx.startForegroundService(Intent(ctx, FloatingService::class.java))
        fun stop(ctx: Context) =
            ctx.stopService(Intent(ctx, FloatingService::class.java))
    }

    // Drives the lifecycle by hand in onCreate and onDestroy, so ComposeView and lifecycleScope
    // work without an Activity.
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    // Set in onCreate before any add; onDestroy depends on it.
    private lateinit var wm: WindowManager
    // Every view added through add is kept here, so onDestroy can remove them all.
    private val windows = mutableListOf<View>()
    // Snapshot state, so Toasts recomposes on every add and prune; lifecycleScope runs both on the
    // main thread, so they don't race.
    private val toasts = mutableStateListOf<Toast>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The restore has to happen before the lifecycle moves up; null means there is no earlier
        // state.
        saved.performRestore(null)
        // Going straight to RESUMED makes composition and lifecycleScope active at once.
        registry.currentState = Lifecycle.State.RESUMED
        wm = getSystemService(WindowManager::class.java)
        // Read only once, so changes to side, toast position or scene opacity apply only when the
        // service is created again.
        val ov = app.store.value.overlay
        val scene = SceneCanvasView(this, SceneRenderer())
        // The scene layer never takes touches; its alpha is the overlay opacity setting.
        add(scene, MATCH_PARENT, FLAG_NOT_TOUCHABLE, Gravity.TOP or Gravity.START, ov.opacity / 100f)
        // Any value other than "LEFT" puts the control at the right edge.
        val side = if (ov.floatingSide == "LEFT") Gravity.START else Gravity.END
        // Flags 0 keeps the control touchable; add still makes it not focusable, so the app below
        // keeps the keyboard.
        add(compose { Controls() }, WRAP_CONTENT, 0, side or Gravity.CENTER_VERTICAL)
        // Host toasts: at the top of the control's side ("SIDE") or top centre ("TOP").
        val at = Gravity.TOP or if (ov.notifPosition == "TOP") Gravity.CENTER_HORIZONTAL else side
        // Toasts are not touchable, so taps pass through to the app below.
        add(compose { Toasts() }, WRAP_CONTENT, FLAG_NOT_TOUCHABLE, at)
        lifecycleScope.launch { collectEventNotifications(toasts) }
        lifecycleScope.launch { pruneToasts(toasts) }
        // SceneCanvasView never invalidates itself: redraw it every frame while live.
        lifecycleScope.launch { while (isActive) { scene.invalidate(); delay(16) } }
        // The same live heartbeat as encoder mode, once a minute while the overlay is up.
        lifecycleScope.launch {
            while (isActive) {
                val s = app.store.value
                // Counts only platforms with a target or with autoAtGoLive set, the same filter as
                // ConnPanel.
                val platforms = s.connections.filter { it.target.isNotBlank() || it.autoAtGoLive }.map { it.platform.label }
                // A failing heartbeat is swallowed so the loop keeps running.
                runCatching { app.account.heartbeat(true, platforms, s.live.ytTitle) }
                delay(60_000)
            }
        }
        // The scene's window is up for the whole session, so it keeps the screen on when asked to.
        scene.keepScreenOn = app.store.value.live.keepScreenOn
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From API 34 a foreground service type must be given, so special use is passed there and
        // 0 before.
        ServiceCompat.startForeground(this, 43, NotificationCompat.Builder(this, "live")
            .setSmallIcon(R.drawable.ic_live)
            .setContentTitle("Velveria Live — overlay aktif")
            .setContentText("Kontrol melayang tampil di atas aplikasi lain")
            .setOngoing(true).build(),
            if (Build.VERSION.SDK_INT >= 34)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0)
        // The service is not restarted if the system kills it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Windows are removed before the lifecycle is marked DESTROYED.
        windows.forEach { wm.removeView(it) }
        windows.clear()
        // DESTROYED cancels lifecycleScope, which ends the four loops started in onCreate.
        registry.currentState = Lifecycle.State.DESTROYED
        // The session's end is told outside the service's scope, which ends here.
        CoroutineScope(Dispatchers.IO).launch { StopLiveHeartbeat()() }
        super.onDestroy()
    }

    // size is used for both width and height. Every window is added not focusable and laid out in
    // screen, and alpha is the whole window's opacity.
    private fun add(v: View, size: Int, flags: Int, gravity: Int, alpha: Float = 1f) {
        wm.addView(v, WindowManager.LayoutParams(
            size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            flags or FLAG_NOT_FOCUSABLE or FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT
        ).also { it.gravity = gravity; it.alpha = alpha })
        windows += v
    }

    // A ComposeView in a window with no Activity needs these view-tree owners set, or composition
    // fails when it attaches.
    private fun compose(content: @Composable () -> Unit) = ComposeView(this).apply {
        setViewTreeLifecycleOwner(this@FloatingService)
        setViewTreeSavedStateRegistryOwner(this@FloatingService)
        // Sets white as the default content colour inside the overlay.
        setContent { CompositionLocalProvider(LocalContentColor provides Color.White, content = content) }
    }

    /** The same path as MainActivity.endLive in overlay mode. */
    internal fun endLive() {
        // Finishes the session, disconnects, sets the status to IDLE, then stops the service,
        // which runs onDestroy.
        app.engine.finishSession()
        app.engine.disconnectAll()
        app.engine.updateStatus { it.copy(phase = LivePhase.IDLE, message = "Live selesai") }
        stop(this)
    }

    @Composable
    private fun Toasts() {
        // The list is newest first because the collector inserts at index 0; key keeps each bubble
        // tied to its toast when others are removed.
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            toasts.forEach { t ->
                key(t.id) {
                    Box(Modifier.background(PanelBg, RoundedCornerShape(10.dp)).padding(10.dp, 6.dp)) { EventLine(t.e) }
                }
            }
        }
    }

    @Composable
    private fun Controls() {
        // Recomposes on every store change, so scale, alpha, connections and history count apply
        // live.
        val s by app.store.state.collectAsState()
        val ov = s.overlay
        // The three remembered states pick the view: folded shows the rail, not expanded shows the
        // LIVE button, otherwise the panel shows. All of them reset when the window is recreated.
        val folded = remember { mutableStateOf(false) }
        val expanded = remember { mutableStateOf(false) }
        val panel = remember { mutableStateOf<String?>(null) }
        // getValue throws if no TIKTOK connector exists.
        val tiktok = app.engine.connectors.getValue(Platform.TIKTOK).status.collectAsState()
        // Runs again whenever expanded or the TikTok status changes; for example, expanding while
        // TikTok has a target but is OFF opens "conn".
        LaunchedEffect(expanded.value, tiktok.value) {
            controlsAutoPanel(app.store.connection(Platform.TIKTOK).target, expanded, panel, tiktok)
        }
        val d = LocalDensity.current
        // floatingScale scales the whole control; floatingSize is the round LIVE button's size.
        CompositionLocalProvider(LocalDensity provides Density(d.density * ov.floatingScale / 100f, d.fontScale)) {
            Box(Modifier.alpha(ov.floatingAlpha / 100f)) {
                when {
                    // Folded to a thin rail at the edge: a long press unfolds it.
                    folded.value -> Box(
                        Modifier.size(12.dp, 72.dp).background(RailBg, RoundedCornerShape(6.dp))
                            .pointerInput(Unit) { foldTapGestures(folded) }
                    )
                    // Integer math before dp: floatingSize 100 gives 56 dp, and 50 gives 28 dp.
                    !expanded.value -> Box(
                        Modifier.size((56 * ov.floatingSize / 100).dp).background(RailBg, CircleShape)
                            .pointerInput(Unit) { expandTapGestures(expanded) },
                        contentAlignment = Alignment.Center
                    ) { Text("LIVE", color = OnGreen, fontSize = 12.sp, fontWeight = FontWeight.Black) }
                    else -> Column(
                        Modifier.width(270.dp).background(PanelBg, RoundedCornerShape(14.dp)).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each chip toggles its panel: tapping the active one closes it.
                            Chip(tr("Koneksi"), panel.value == "conn") { panel.value = if (panel.value == "conn") null else "conn" }
                            Chip(tr("Chat"), panel.value == "chat") { panel.value = if (panel.value == "chat") null else "chat" }
                            // Clears panel and expanded, so a long press on the rail brings back
                            // the LIVE button, not the panel.
                            Chip(tr("Lipat"), false) { panel.value = null; expanded.value = false; folded.value = true }
                            Chip("✕", false) { panel.value = null; expanded.value = false }
                        }
                        // Any other panel value shows nothing between the chips and the end
                        // button.
                        when (panel.value) {
                            "conn" -> ConnPanel(s.connections)
                            "chat" -> ChatPanel(ov.historyChats)
                        }
                        // Calls endLive right away, with no confirmation step.
                        Box(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(coral)
                                .clickable { endLive() }.padding(8.dp),
                            contentAlignment = Alignment.Center
                        ) { Text(tr("Akhiri live"), fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }

    @Composable
    private fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
        // on picks black text on green; otherwise white on the rail colour.
        Text(
            label, color = if (on) Color.Black else Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(if (on) OnGreen else RailBg)
                .clickable(onClick = onClick).padding(horizontal = 9.dp, vertical = 6.dp)
        )
    }

    /** The connections set up for going live, TikTok first, each with its status and action. */
    @Composable
    private fun ConnPanel(connections: List<ConnectionConfig>) {
        // Filters like the heartbeat, then puts TikTok first through the stable sort.
        val list = connections.filter { it.target.isNotBlank() || it.autoAtGoLive }.sortedWith(ConnPanelComparator<ConnectionConfig>())
        if (list.isEmpty()) Text(tr("Belum ada koneksi yang diatur"), color = Dim, fontSize = 12.sp)
        list.forEach { c ->
            val st by (app.engine.connectors[c.platform] ?: return@forEach).status.collectAsState()
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlatformDot(c.platform, 22, st.state == ConnState.ON)
                Column(Modifier.weight(1f)) {
                    // A blank target shows the platform label instead.
                    Text(c.target.ifBlank { c.platform.label }, fontSize = 12.sp, maxLines = 1)
                    Text(connTitle(st, c.target), color = connColor(st.state), fontSize = 11.sp, maxLines = 1)
                }
                // a.primary picks black on green, otherwise white on coral; a.run handles the
                // click.
                val a = connAction(c.platform, st.state)
                Text(
                    tr(a.label), color = if (a.primary) Color.Black else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(if (a.primary) OnGreen else coral)
                        .clickable(onClick = a.run).padding(horizontal = 9.dp, vertical = 6.dp)
                )
            }
        }
    }

    /** The latest chats, newest first, at most OverlaySettings.historyChats. */
    @Composable
    private fun ChatPanel(max: Int) {
        val history by app.hub.history.collectAsState()
        // take keeps the first max chats in history order; max 0 leaves only the empty-state text.
        val chats = history.filter { it.type == EventType.CHAT }.take(max)
        // Height is capped at 240 dp and scrolls beyond that.
        Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (chats.isEmpty()) Text(tr("Belum ada chat"), color = Dim, fontSize = 12.sp)
            chats.forEach { EventLine(it) }
        }
    }
}
