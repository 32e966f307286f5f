/*
 * Reads the device's audio state and turns it into recording choices. current checks the connected
 * output devices and picks a route; micSource maps that route, plus the echo-cancel setting, to a
 * MediaRecorder audio source. mediaVolumePercent reports the media stream volume as a percentage.
 * All of it is stateless and reads from the AudioManager on each call.
 */
package com.velveria.live.stream

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder

object AudioRouting {

    fun current(ctx: Context): AudioRoute {
        val am = ctx.getSystemService(AudioManager::class.java)
        val types = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }.toSet()
        // Wired devices are checked first, so a wired headset wins when Bluetooth is also
        // connected. Speaker is chosen only when neither kind of device is present.
        return when {
            types.any { it in setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET) } -> AudioRoute.WIRED
            types.any { it in setOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_HEADSET) } -> AudioRoute.BLUETOOTH
            else -> AudioRoute.SPEAKER
        }
    }

    /** Persen volume media (STREAM_MUSIC). */
    fun mediaVolumePercent(ctx: Context): Int {
        val am = ctx.getSystemService(AudioManager::class.java)
        // The maximum is raised to at least 1 so the division can never be by zero. Integer
        // division rounds down: with max 15 and volume 7, the result is 700 / 15 = 46.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
    }

    /**
     * Sumber MIC sesuai tujuan audio:
     * - Speaker : VOICE_COMMUNICATION bila echoCancel, selain itu MIC.
     * - Kabel   : MIC.
     * - Bluetooth: CAMCORDER.
     */
    fun micSource(route: AudioRoute, echoCancel: Boolean): Int = when (route) {
        AudioRoute.SPEAKER -> if (echoCancel) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                              else MediaRecorder.AudioSource.MIC
        AudioRoute.WIRED -> MediaRecorder.AudioSource.MIC
        AudioRoute.BLUETOOTH -> MediaRecorder.AudioSource.CAMCORDER
    }
}
