/*
 * Exercises the live setup screen. It covers package gates on destinations, resolution and TTS,
 * the readiness checklist, the checks Go Live makes before the screen-capture prompt, the upload
 * auto setup, overlay sessions, and per-destination connection status. @Before registers an unpaid
 * account, grants microphone and notification permissions, denies overlay drawing and routes to
 * LiveSetup. Each test then pays or grants the overlay permission as it needs. Robolectric only
 * records the services the app starts, so tests build those services by hand from the recorded
 * intent before checking what the service reports to the backend or the screen.
 */
package com.velveria.live.ui

import android.Manifest
import android.app.Activity
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.velveria.live.BackendRule
import com.velveria.live.MainActivity
import com.velveria.live.Route
import com.velveria.live.app
import com.velveria.live.data.Destination
import com.velveria.live.data.LiveMode
import com.velveria.live.data.Platform
import com.velveria.live.pay
import com.velveria.live.engine.LivePhase
import com.velveria.live.overlay.FloatingService
import com.velveria.live.stream.DeviceProfile
import com.velveria.live.stream.StreamService
import com.velveria.live.stream.captureGrant
import com.velveria.live.until
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LiveSetupScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Signed in against the stand-in, with the microphone granted and the overlay permission not.
    @Before fun open() {
        // The account is registered but not paid; tests that need a package call backend.pay().
        runBlocking { app.account.register("budi", "budi@contoh.id", "6281234567890", "budi.live", "rahasia1", "rahasia1") }
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // With overlay drawing denied, the checklist's overlay line starts with ✗.
        ShadowSettings.setCanDrawOverlays(false)
        rule.runOnUiThread { rule.activity.route = Route.LiveSetup }
        rule.waitForIdle()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun unpaidAccountMeetsThePackageGatesAndAPaidOnePassesThem() {
        // An unpaid account tapping Instagram hits the gate for the first multistream destination:
        // a toast is shown and nothing gets enabled.
        tap("Instagram — belum siap")
        assertEquals("Paket tidak termasuk tujuan multistream ke-1", ShadowToast.getTextOfLatestToast())
        assertFalse(app.store.value.live.destinations.any { it.enabled })
        rule.onNodeWithText("YouTube/Twitch/Kick/FB · 🔒 dikunci paket").assertExists()
        // Only the locked 1080p label exists, so the plain 1080p option cannot be tapped.
        rule.onNodeWithText("1080p · 🔒 dikunci paket").performScrollTo()
        rule.onNodeWithText("1080p").assertDoesNotExist()
        // Going back to the main tabs is the way to reach the Alat tab.
        tap("‹ Kembali")
        rule.onNodeWithText("Alat").performClick()
        rule.onNodeWithText("TTS · 🔒 dikunci paket").assertExists()
        rule.onNodeWithText("Bacakan event (TTS)").assertDoesNotExist()

        // After pay, the same controls unlock on the open screens.
        backend.pay()
        tap("Bacakan event (TTS)")
        assertTrue(app.store.value.overlay.ttsEnabled)
        // Returns from the Alat tab to the setup screen to pick destinations and the resolution.
        rule.runOnUiThread { rule.activity.route = Route.LiveSetup }
        tap("Instagram — belum siap")
        tap("YouTube — belum siap")
        tap("1080p")
        // Instagram was tapped first, yet YouTube comes first: the filtered list follows the
        // store's destination order, not the order of the taps.
        assertEquals(listOf(Platform.YOUTUBE, Platform.INSTAGRAM), app.store.value.live.destinations.filter { it.enabled }.map { it.platform })
        assertEquals(1080, app.store.value.live.resolution)
    }

    @Test fun lapsedPackageGoLiveIsRefusedBeforeTheCapturePrompt() {
        backend.pay()
        ShadowSettings.setCanDrawOverlays(true)
        // The destination is stored already filled and enabled, so only the package decides
        // readiness.
        app.store.saveDestination(Destination(Platform.INSTAGRAM, "rtmp://localhost/live", "a", enabled = true))
        rule.onNodeWithText("✓ Tujuan RTMP siap").assertExists()
        // The package lapses (only a test may say so).
        backend.be.accounts.getValue("budi").active = false
        runBlocking { app.account.refresh() }
        // The same filled destination now shows ✗, so the RTMP readiness check also depends on the
        // package.
        rule.onNodeWithText("✗ Tujuan RTMP siap").assertExists()
        tap("● Mulai Live")
        // Go Live is refused with a toast and the phase stays IDLE, so no capture prompt is
        // started.
        assertEquals("Pilih minimal satu tujuan yang sudah diisi server & key", ShadowToast.getTextOfLatestToast())
        assertEquals(LivePhase.IDLE, app.engine.status.value.phase)
    }

    @Test fun checklistShowsEachStateAndOpensTheFix() {
        rule.onNodeWithText("✓ Izin mikrofon").assertExists()
        tap("✗ Tampil di atas aplikasi lain")
        // Tapping the ✗ line opens the system's overlay permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(rule.activity).nextStartedActivity.action)
        // Granted in the settings: the line turns on when the app comes back.
        ShadowSettings.setCanDrawOverlays(true)
        // Moving through STARTED to RESUMED acts as the return from settings, after which the
        // screen shows the permission as granted.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("✓ Tampil di atas aplikasi lain").assertExists()
    }

    @Test fun filledDestinationTurnsReadyAndEncoderGoLivePassesTheDestinationCheck() {
        backend.pay()
        ShadowSettings.setCanDrawOverlays(true)
        tap("Instagram — belum siap")
        // With the server filled and the key still empty, the destination stays not ready.
        rule.onNodeWithText("Server").performTextReplacement("rtmp://localhost/live")
        rule.onNodeWithText("Instagram — belum siap").assertExists()
        rule.onNodeWithText("Stream key").performTextReplacement("abcd")
        rule.onNodeWithText("Instagram — siap ✓").assertExists()
        rule.onNodeWithText("✓ Tujuan RTMP siap").assertExists()
        tap("● Mulai Live")
        rule.waitForIdle()
        val st = app.engine.status.value
        // With everything ready, the engine moves to PREPARING and waits for the screen-capture
        // grant.
        assertEquals(LivePhase.PREPARING to "Menunggu izin rekam layar…", st.phase to st.message)
        val capture = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        // The activity started for a result has the same component as the system's screen-capture
        // intent.
        assertEquals(capture.component, shadowOf(rule.activity).nextStartedActivityForResult.intent.component)
    }

    @Test fun autoSetupMeasuresUploadAndSetsTheBitrate() {
        // The test starts from 9000 kbps with adaptive bitrate off, so the values auto setup
        // writes can be seen.
        app.store.edit { it.copy(live = it.live.copy(bitrateKbps = 9000, adaptiveBitrate = false)) }
        tap("Auto setup")
        // The settings are saved before the result line is shown: wait for the line.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Upload ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.store.value.live.adaptiveBitrate)
        val live = app.store.value.live
        // The measured bitrate ends up between 500 and the device profile's recommended bitrate.
        assertTrue(live.bitrateKbps in 500..DeviceProfile.get(app).recommendation().bitrateKbps)
    }

    @Test fun leavingDuringTheUploadTestKeepsTheSettings() {
        app.store.edit { it.copy(live = it.live.copy(bitrateKbps = 9000, adaptiveBitrate = false)) }
        // Holding the lock on backend.be stalls the upload test until the block ends, and by then
        // the screen has been left.
        synchronized(backend.be) {   // the stand-in answers nothing until the screen is gone
            tap("Auto setup")
            tap("‹ Kembali")
            rule.waitForIdle()
        }
        // until gives false after 3 seconds with adaptive bitrate still off: the result that
        // arrived late changed nothing.
        assertFalse(until(3000) { app.store.value.live.adaptiveBitrate })
        // The bitrate also keeps its earlier 9000.
        assertEquals(9000, app.store.value.live.bitrateKbps)
    }

    @Test fun overlaySessionBeatsToTheBackendAndTheStartButtonThenEndsIt() {
        ShadowSettings.setCanDrawOverlays(true)
        app.store.edit { it.copy(mode = LiveMode.OVERLAY) }
        // In overlay mode the start button reads Mulai Overlay.
        tap("● Mulai Overlay")
        // The system starts the overlay service the app asked for.
        val svc = Robolectric.buildService(FloatingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val acct = backend.be.accounts.getValue("budi")
        // The backend account turns live once the overlay service is running.
        assertTrue(until { acct.live })
        tap("■ Akhiri sesi")
        assertEquals(LivePhase.IDLE, app.engine.status.value.phase)
        // Ending the session returns the phase to IDLE and records exactly one session.
        assertEquals(1, app.store.value.sessions.size)
        // The service the app stopped ends, and tells the backend.
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        svc.destroy()
        // Destroying the stopped service makes the backend account leave the live state.
        assertTrue(until { !acct.live })
    }

    @Test fun livePanelShowsARefusedDestinationFailedAndAListeningOneConnected() {
        backend.pay()
        // This socket listens on loopback with a backlog of 1, so the RTMP connect can succeed at
        // the TCP level.
        val listening = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The socket is opened and closed again to get a port that nothing listens on, so
        // connecting to it is refused.
        val refused = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).run { close(); localPort }
        app.store.saveDestination(Destination(Platform.YOUTUBE, "rtmp://127.0.0.1:${listening.localPort}/live2", "a", enabled = true))
        app.store.saveDestination(Destination(Platform.TWITCH, "rtmp://127.0.0.1:$refused/app", "b", enabled = true))
        ShadowSettings.setCanDrawOverlays(true)
        tap("● Mulai Live")
        // The user allows the screen capture; the system then starts the stream service.
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, captureGrant()) }
        // The stream service is built from the intent the app started once the grant arrived.
        val svc = Robolectric.buildService(StreamService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Waits until the panel shows the listening destination as connected.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("YouTube: Terhubung").fetchSemanticsNodes().isNotEmpty() }
        // The refused destination shows the ConnectException message.
        rule.onNodeWithText("Twitch: Gagal: ConnectException: Connection refused").assertExists()
        // The service is destroyed before the listening socket is closed, and waitForIdle lets its
        // shutdown run.
        svc.destroy()
        rule.waitForIdle()
        listening.close()
    }
}
