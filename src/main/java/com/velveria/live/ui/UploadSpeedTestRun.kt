/*
 * Measures upload speed to the configured backend and turns the measured per-destination rate into
 * stream settings. If the test fails, it falls back to conservative values instead. The bitrate is
 * chosen first, and resolution and fps are then derived from it. Both outcomes write the settings
 * and a message, then clear testing.
 */
package com.velveria.live.ui

import androidx.compose.runtime.MutableState
import com.velveria.live.app
import com.velveria.live.data.LiveSettings
import com.velveria.live.stream.Recommendation
import com.velveria.live.stream.UploadTest
import kotlin.coroutines.cancellation.CancellationException

internal class UploadSpeedTestRun(
    private val settings: LiveSettings,
    private val recommendation: Recommendation,
    private val setSettings: (transform: (LiveSettings) -> LiveSettings) -> Unit,
    private val result: MutableState<String>,
    private val testing: MutableState<Boolean>
) {
    suspend fun run() {
        // Counts the enabled destinations, at least 1, so n is never 0 even when none is enabled.
        val n = settings.destinations.count { it.enabled }.coerceAtLeast(1)
        runCatching { UploadTest.run(app.store.value.backendUrl, n) }
            .onSuccess { t ->
                // Kualitas adaptif berbasis kecepatan riil. Pakai rekomendasi
                // sebagai batas atas; turunkan bila memakai data seluler.
                val onCellular = runCatching {
                    // An error reading the network state, or having no active network, counts as
                    // not cellular.
                    val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
                    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                    caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                }.getOrDefault(false)
                val cellularCap = if (onCellular) 2500 else Int.MAX_VALUE
                // Smallest of three limits; e.g. a recommendation of 4500, a test result of 3200
                // per destination, and cellular gives 2500.
                val selectedBitrate = minOf(recommendation.bitrateKbps, t.recommendedPerDestKbps, cellularCap)
                // For 2500 on cellular, the value is not below 1500, and cellular rules out the
                // full-resolution case, so resolution is capped at 720. fps keeps the
                // recommendation, since 2500 ≥ 2000.
                val selectedResolution = when {
                    selectedBitrate < 1500 -> minOf(recommendation.resolution, 480)
                    selectedBitrate >= 3000 && !onCellular -> recommendation.resolution
                    else -> minOf(recommendation.resolution, 720)
                }
                val selectedFps = if (selectedBitrate < 2000) 30 else recommendation.fps
                setSettings {
                    it.copy(
                        resolution = selectedResolution,
                        fps = selectedFps,
                        bitrateKbps = selectedBitrate,
                        adaptiveBitrate = true
                    )
                }
                result.value =
                    "Upload ${"%.1f".format(t.kbps / 1000f)} Mbps → ${selectedResolution}p · $selectedFps fps · $selectedBitrate kbps per tujuan (bitrate adaptif aktif)"
            }
            .onFailure {
                // A test cancelled with its screen changes nothing.
                if (it is CancellationException) throw it
                // Jatuhkan ke setelan paling aman dan beri tahu penyebab singkatnya.
                setSettings {
                    // Only ever lowers the current values; e.g. 1080p at 4000 kbps becomes 720p at
                    // 1500, while 480p at 1000 stays.
                    it.copy(
                        resolution = minOf(it.resolution, 720),
                        fps = 30,
                        bitrateKbps = minOf(it.bitrateKbps, 1500),
                        adaptiveBitrate = true
                    )
                }
                result.value =
                    "Uji upload gagal (${it.message}) — memakai setelan aman 720p · 30 fps · maks. 1500 kbps"
            }
        // Runs after either branch (not after a cancel), so the Auto setup button is enabled again.
        testing.value = false
    }
}
