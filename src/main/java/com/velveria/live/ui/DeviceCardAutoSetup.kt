/*
 * Renders two buttons in a flow row for picking stream quality. The first copies the recommended
 * resolution, fps and bitrate into the settings straight away. The second launches an upload test
 * in the given scope and lets UploadSpeedTestRun choose the values. The testing flag is shared
 * with that run: it is set here before launch and cleared by the run. While it is set, the second
 * button is disabled and shows its busy label, and result holds the progress text until the run
 * replaces it.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velveria.live.data.LiveSettings
import com.velveria.live.stream.Recommendation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeviceCardAutoSetup(
    private val setSettings: (transform: (LiveSettings) -> LiveSettings) -> Unit,
    private val scope: CoroutineScope,
    private val settings: LiveSettings,
    private val recommendation: Recommendation,
    private val testing: MutableState<Boolean>,
    private val result: MutableState<String>
) {
    @Composable
    fun FlowRowScope.Content() {
        GhostButton("Pakai rekomendasi", onClick = remember(setSettings) {
            {
                setSettings {
                    it.copy(
                        resolution = recommendation.resolution,
                        fps = recommendation.fps,
                        bitrateKbps = recommendation.bitrateKbps
                    )
                }
            }
        })
        ActionButton(
            if (testing.value) "Menguji…" else "Auto setup",
            enabled = !testing.value,
            onClick = remember(scope, settings, setSettings) {
                {
                    testing.value = true
                    result.value = "Mengukur upload…"
                    // The run gets the same testing and result states, so its final message and
                    // the re-enabling of the button reach this card.
                    scope.launch {
                        UploadSpeedTestRun(
                            settings = settings,
                            recommendation = recommendation,
                            setSettings = setSettings,
                            result = result,
                            testing = testing
                        ).run()
                    }
                }
            }
        )
    }
}
