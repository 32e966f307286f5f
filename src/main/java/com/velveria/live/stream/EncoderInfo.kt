package com.velveria.live.stream

import android.media.MediaCodecInfo

data class EncoderInfo(
    val mime: String,
    val name: String,
    val hardware: Boolean,
    val caps: MediaCodecInfo.VideoCapabilities,
) {
    /** true bila encoder ini sanggup (lebar, tinggi, fps) — terbalik juga dicek. */
    fun supports(w: Int, h: Int, fps: Int): Boolean = runCatching {
        // Height×width is also tried, so portrait-only size limits pass. Exceptions count as
        // unsupported.
        caps.areSizeAndRateSupported(w, h, fps.toDouble()) ||
            caps.areSizeAndRateSupported(h, w, fps.toDouble())
    }.getOrDefault(false)
}
