/*
 * Hosts the app's Compose UI and drives going live in two modes. In ENCODER mode, goLive asks for
 * the microphone and notification permissions, then goLiveAfterPerms checks the overlay
 * permission, fills account-backed destinations and asks for screen capture; the projection
 * callback hands that grant to StreamService. In OVERLAY mode it starts an engine session,
 * connects chat platforms and shows FloatingService without capturing the screen. The activity
 * also opens system settings screens, starts the camera service when a USB accessory attaches and
 * forwards resume and pause to Updater.
 */
package com.velveria.live

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velveria.live.data.LiveMode
import com.velveria.live.data.Platform
import com.velveria.live.engine.LivePhase
import com.velveria.live.overlay.CameraSendService
import com.velveria.live.overlay.FloatingService
import com.velveria.live.stream.StreamService
import com.velveria.live.ui.AppRoot
import com.velveria.live.ui.ResponsiveScale
import com.velveria.live.ui.theme.VelveriaTheme
import com.velveria.live.ui.theme.ink
import com.velveria.live.update.Updater
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Compose-observed navigation state; a non-null value enables the back handler that clears it,
     * goLiveAfterPerms sets it to LiveSetup, and a granted projection resets it to null.
     */
    var route by mutableStateOf<Route?>(null)

    /**
     * Starts streaming only when the result is RESULT_OK and carries data, passing both to
     * StreamService; otherwise the PREPARING status set in goLiveAfterPerms is returned to IDLE so
     * it does not linger.
     */
    private val projection = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK && res.data != null) {
            StreamService.start(this, res.resultCode, res.data!!)
            route = null
        } else {
            app.engine.updateStatus {
                it.copy(phase = LivePhase.IDLE, message = "Izin rekam layar dibatalkan")
            }
        }
    }

    /**
     * The permission results are ignored, so goLiveAfterPerms runs whether the user granted or
     * denied them.
     */
    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { goLiveAfterPerms() }

    /**
     * The answer is not used; the request only gives the user a chance to allow notifications.
     */
    private val notifPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles the intent that launched the activity; intents that arrive while it is running
        // go through onNewIntent.
        startCameraForUsb(intent)
        Updater.onLaunch()
        // Asking only when savedInstanceState is null avoids a new prompt on every recreation,
        // such as a rotation; POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33 &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            VelveriaTheme {
                ResponsiveScale {
                    Surface(color = ink, contentColor = Color(0xFFF2F2F2)) {
                        // Back only clears an open route; with no route, the system's default back
                        // behavior applies.
                        BackHandler(enabled = route != null) { route = null }
                        AppRoot(act = this)
                    }
                }
            }
        }
    }

    // region izin overlay
    fun hasOverlayPermission() = Settings.canDrawOverlays(this)

    fun openOverlaySettings() {
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
        )
    }

    fun openAccessibilitySettings() {
        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    /**
     * runCatching turns a missing settings screen into a failed Result for the caller instead of a
     * crash.
     */
    fun openBatterySettings(): Result<Unit> = runCatching {
        startActivity(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")
            )
        )
    }

    fun batteryUnrestricted(): Boolean =
        getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
    // endregion

    // region jangan ganggu
    fun dndOn(): Boolean =
        getSystemService(NotificationManager::class.java).currentInterruptionFilter >
            /**
             * Any filter above ALL (priority, none or alarms) counts as on; UNKNOWN is below ALL
             * and counts as off.
             */
            NotificationManager.INTERRUPTION_FILTER_ALL

    /**
     * Does not change the filter itself; it shows a hint that matches the current state and opens
     * the settings screen for the user.
     */
    fun toggleDnd() {
        val now = dndOn()
        Toast.makeText(
            this,
            if (now) "Matikan Jangan Ganggu di sini"
            else "Nyalakan Jangan Ganggu, lalu kembali ke Velveria Live",
            Toast.LENGTH_LONG
        ).show()
        // If the Do Not Disturb screen cannot be opened, falls back to sound settings, and a
        // second failure is ignored silently.
        if (runCatching { startActivity(Intent(Settings.ACTION_ZEN_MODE_SETTINGS)) }.isFailure) {
            runCatching { startActivity(Intent(Settings.ACTION_SOUND_SETTINGS)) }
        }
    }
    // endregion

    fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    // region LIVE
    fun goLive() {
        // Collects only missing permissions; for example, with the mic granted on API 34 but
        // notifications not granted, the list holds just POST_NOTIFICATIONS.
        val need = buildList {
            if (!granted(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // With nothing missing, the system dialog is skipped and the flow continues directly.
        if (need.isNotEmpty()) {
            perms.launch(need.toTypedArray())
        } else {
            goLiveAfterPerms()
        }
    }

    private fun goLiveAfterPerms() {
        // One snapshot of the store decides the mode for the rest of this call.
        val s = app.store.value
        // Both modes need the overlay permission; the user must press go live again after granting
        // it.
        if (!hasOverlayPermission()) {
            Toast.makeText(this, "Izinkan \"Tampil di atas aplikasi lain\" dulu", Toast.LENGTH_LONG).show()
            openOverlaySettings()
            return
        }
        when (s.mode) {
            LiveMode.ENCODER -> {
                // Only one enabled and ready destination that the package allows is needed to
                // continue. With none, the user is sent to LiveSetup instead.
                val dest = app.account.destinations(s.live).firstOrNull()
                if (dest == null) {
                    Toast.makeText(this, "Pilih minimal satu tujuan yang sudah diisi server & key", Toast.LENGTH_LONG).show()
                    route = Route.LiveSetup
                    return
                }
                app.engine.updateStatus { it.copy(phase = LivePhase.PREPARING, message = "Menyiapkan tujuan…") }
                // lifecycleScope cancels this work if the activity is destroyed before capture is
                // requested.
                lifecycleScope.launch {
                    // Any failure while preparing stops the flow before screen capture, shows the
                    // error and returns the phase to IDLE.
                    runCatching { prepareAccountDestinations() }.onFailure { e ->
                        Toast.makeText(this@MainActivity, e.message ?: "Gagal menyiapkan tujuan", Toast.LENGTH_LONG).show()
                        app.engine.updateStatus { st -> st.copy(phase = LivePhase.IDLE, message = e.message.orEmpty()) }
                        return@launch
                    }
                    app.engine.updateStatus { it.copy(message = "Menunggu izin rekam layar…") }
                    val mpm = getSystemService(MediaProjectionManager::class.java)
                    // The grant or refusal comes back in the projection callback.
                    projection.launch(mpm.createScreenCaptureIntent())
                }
            }

            LiveMode.OVERLAY -> {
                // The session starts before any platform connects.
                app.engine.beginSession()
                // A connection joins if it has a target or is flagged for go live; for example, a
                // blank target with autoAtGoLive true still connects.
                s.connections.filter { it.target.isNotBlank() || it.autoAtGoLive }
                    .forEach { app.engine.connect(it.platform) }
                app.engine.warmUpTts()
                app.engine.updateStatus {
                    // startedAt is wall-clock time taken at the moment overlay mode turns LIVE.
                    it.copy(phase = LivePhase.LIVE, startedAt = System.currentTimeMillis(), message = "")
                }
                FloatingService.start(this)
                Toast.makeText(
                    this,
                    "Overlay aktif. Buka aplikasi TikTok/YouTube lalu live dengan share layar.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private suspend fun prepareAccountDestinations() {
        val live = app.store.value.live
        // Only enabled, account-backed destinations are rewritten; the rest keep their manually
        // entered server and key.
        for (destination in live.destinations.filter { it.enabled && it.useAccount }) {
            when (destination.platform) {
                Platform.YOUTUBE -> {
                    // Each enabled YouTube entry gets the server and key returned for a broadcast
                    // built from the stored title, description, privacy and latency.
                    val (server, key) = app.account.youtubeBroadcast(
                        live.ytTitle,
                        live.ytDescription,
                        live.ytPrivacy,
                        live.ytLatency
                    )
                    app.store.saveDestination(destination.copy(server = server, key = key))
                }

                Platform.FACEBOOK -> {
                    // Facebook reuses the YouTube title field as the live title.
                    val (rtmpUrl, liveVideoId, pageToken) = app.account.facebookLive(live.ytTitle)
                    // URL RTMP dipecah di garis miring terakhir menjadi server dan key.
                    val slash = rtmpUrl.lastIndexOf('/')
                    app.store.saveDestination(
                        destination.copy(
                            server = rtmpUrl.substring(0, slash),
                            key = rtmpUrl.substring(slash + 1)
                        )
                    )
                    // Stores the live video id and page token on the Facebook connection and marks
                    // it to connect automatically at go live.
                    app.store.saveConnection(
                        app.store.connection(Platform.FACEBOOK).copy(
                            target = liveVideoId,
                            apiKey = pageToken,
                            autoAtGoLive = true
                        )
                    )
                }

                else -> Unit
            }
        }
    }

    /**
     * In ENCODER mode, stopping is left to StreamService through the "stop" command; only OVERLAY
     * mode ends the engine session, disconnects platforms and hides the floating service here.
     */
    fun endLive() {
        if (app.store.value.mode == LiveMode.ENCODER) {
            StreamService.send(this, "stop")
            return
        }
        app.engine.finishSession()
        app.engine.disconnectAll()
        app.engine.updateStatus { it.copy(phase = LivePhase.IDLE, message = "Live selesai") }
        FloatingService.stop(this)
    }
    // endregion

    // region kamera dari PC lewat USB
    // Saat aksesori USB tersambung, layanan kamera ikut dinyalakan bila izin kamera sudah ada.
    private fun startCameraForUsb(intent: Intent?) {
        // Intents other than a USB accessory attachment are ignored.
        if (intent?.action != UsbManager.ACTION_USB_ACCESSORY_ATTACHED) return
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Always starts with the back camera.
            CameraSendService.start(this, front = false)
        } else {
            Toast.makeText(
                this,
                "Izinkan kamera di Alat › Kamera untuk mengirim lewat USB",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startCameraForUsb(intent)
    }
    // endregion

    override fun onResume() {
        super.onResume()
        // Updater is told about resume after super and about pause before super, so its calls fall
        // within the activity's resumed period.
        com.velveria.live.update.Updater.onResume(this)
    }

    override fun onPause() {
        com.velveria.live.update.Updater.onPause(this)
        super.onPause()
    }
}
