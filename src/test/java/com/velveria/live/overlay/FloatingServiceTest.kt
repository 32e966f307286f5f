/*
 * Exercises overlay live mode from the activity through FloatingService. goLiveOverlay grants the
 * overlay, microphone and notification permissions and sets overlay mode with JOIN as the only
 * host toast type. It then calls goLive on the activity and builds the service from the intent
 * that call queued, because Robolectric does not start services itself. The first test counts the
 * overlay windows and watches a JOIN toast appear and expire. The second opens the control panel,
 * checks connections and chat, and ends the live.
 */
package com.velveria.live.overlay

import android.Manifest
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velveria.live.MainActivity
import com.velveria.live.app
import com.velveria.live.data.ConnectionConfig
import com.velveria.live.data.EventType
import com.velveria.live.data.LiveMode
import com.velveria.live.data.Platform
import com.velveria.live.engine.LivePhase
import com.velveria.live.events.LiveEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatingServiceTest {
    /**
     * onNodeWithText finds nodes both in the activity and in the service's overlay windows, as the
     * toast and control checks below rely on.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Mulai sesi in overlay mode as the user does; the system's start of the service is played by hand. */
    private fun goLiveOverlay(): ServiceController<FloatingService> {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Only JOIN is in hostNotifEvents, which the first test relies on to show the JOIN toast
        // but not the CHAT line.
        app.store.edit { it.copy(mode = LiveMode.OVERLAY, overlay = it.overlay.copy(hostNotifEvents = setOf(EventType.JOIN))) }
        rule.runOnUiThread { rule.activity.goLive() }
        val intent = shadowOf(app).nextStartedService
        assertEquals(FloatingService::class.java.name, intent.component?.className)
        // waitForIdle lets the overlay windows compose before the caller inspects them.
        return Robolectric.buildService(FloatingService::class.java, intent).create().startCommand(0, 1)
            .also { rule.waitForIdle() }
    }

    /**
     * Only windows of TYPE_APPLICATION_OVERLAY are kept, so windows of any other type are left out
     * of the count and emptiness checks.
     */
    private fun overlays(s: FloatingService) =
        Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @Test fun overlaySessionAddsWindowsAndChosenEventsShowAsExpiringToasts() {
        val svc = goLiveOverlay()
        assertNotNull(shadowOf(svc.get()).lastForegroundNotification)
        val windows = overlays(svc.get())
        // Three overlay windows are expected, one of which is the scene canvas.
        assertEquals(3, windows.size)
        assertTrue(windows.any { it is SceneCanvasView })

        // Only the chosen type (JOIN) becomes a host toast.
        app.hub.emit(LiveEvent(EventType.CHAT, Platform.TEST, "budi", comment = "halo bang"))
        app.hub.emit(LiveEvent(EventType.JOIN, Platform.TEST, "sinta"))
        rule.waitForIdle()
        rule.onNodeWithText("masuk live").assertExists()
        rule.onNodeWithText("halo bang").assertDoesNotExist()

        // A JOIN toast lasts 4 s of wall time; pruning runs every 500 ms on the main looper.
        val end = System.currentTimeMillis() + 10_000
        // Loops until the toast text is gone or 10 s pass. Each round sleeps 200 ms of real time,
        // because the toast's 4 s lifetime is wall time, then advances the main looper 500 ms so
        // the pruning task runs.
        while (rule.onAllNodesWithText("masuk live").fetchSemanticsNodes().isNotEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            rule.waitForIdle()
        }
        rule.onNodeWithText("masuk live").assertDoesNotExist()
    }

    @Test fun controlShowsConnectionsAndChatsAndEndsTheLive() {
        val svc = goLiveOverlay()
        // Both connections are saved after the service has started, so the control reads them from
        // the store live.
        app.store.saveConnection(ConnectionConfig(Platform.TIKTOK, target = "kreator"))
        app.store.saveConnection(ConnectionConfig(Platform.YOUTUBE, target = "kanalku"))
        app.hub.emit(LiveEvent(EventType.CHAT, Platform.TEST, "budi", comment = "halo bang"))
        rule.onNodeWithText("LIVE").performClick()
        // Expanded while TikTok is set but off: the connections panel opens by itself.
        rule.onNodeWithText("kanalku").assertExists()
        // The Studio tab behind has a "Chat" test pill too: take the control's chip beside "Lipat".
        rule.onNode(hasText("Chat") and hasAnySibling(hasText("Lipat"))).performClick()
        rule.onNodeWithText("halo bang").assertExists()

        rule.onNodeWithText("Akhiri live").performClick()
        // Ending the live must record exactly one session, return the engine to IDLE and stop the
        // service.
        assertEquals(1, app.store.value.sessions.size)
        assertEquals(LivePhase.IDLE, app.engine.status.value.phase)
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        svc.destroy()
        // After destroy, no overlay window may remain in the window manager.
        assertTrue(overlays(svc.get()).isEmpty())
    }
}
