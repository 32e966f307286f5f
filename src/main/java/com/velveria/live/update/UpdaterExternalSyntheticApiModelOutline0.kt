/*
 * Provides two helpers: one creates an audio playback capture configuration builder for a given
 * MediaProjection, and the other does nothing.
 */
package com.velveria.live.update

import android.annotation.SuppressLint
import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection

@SuppressLint("NewApi", "ClassVerificationFailure")
internal object UpdaterExternalSyntheticApiModelOutline0 {
  /**
   * Callers must ensure the platform supports playback capture, since NewApi is suppressed here.
   */
  public fun m(projection: MediaProjection): AudioPlaybackCaptureConfiguration.Builder {
    return AudioPlaybackCaptureConfiguration.Builder(projection)
  }

  public fun m() {
    return
  }
}
