/*
 * Shows two ghost buttons in a flow row: one whose label depends on activity.batteryUnrestricted()
 * and which opens the activity's battery settings, and one that opens the system app-details
 * screen for this package.
 */
package com.velveria.live.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.velveria.live.MainActivity

class PhoneCareButtonsContent(
    private val activity: MainActivity,
    private val context: Context,
) {
    @Composable
    fun FlowRowScope.Content() {
        GhostButton(if (activity.batteryUnrestricted()) "✓ Baterai tanpa batasan" else "Atur baterai") { activity.openBatterySettings() }
        GhostButton("Setelan aplikasi") {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        }
    }
}
