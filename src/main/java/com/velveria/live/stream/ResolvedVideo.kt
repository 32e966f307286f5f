package com.velveria.live.stream

import com.velveria.live.data.Codec

/** Final encoder config. */
data class ResolvedVideo(
    val codec: Codec,
    val resolution: Int,
    val fps: Int,
    val bitrateKbps: Int,
    val hardware: Boolean,
    val notes: List<String>,
)
