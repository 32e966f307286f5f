package com.velveria.live.engine

import com.velveria.live.data.Platform

/**
 * Every field has a default, so LiveStatus() is the idle state and updates can copy() only the
 * fields that changed.
 */
data class LiveStatus(
    val phase: LivePhase = LivePhase.IDLE,
    val startedAt: Long = 0L,
    val bitrateKbps: Long = 0L,
    val message: String = "",
    val destinations: Map<Platform, String> = emptyMap(),   // status per platform
    val micMuted: Boolean = false,
    val overlayHidden: Boolean = false,
    val info: String = "",
    // Catatan per-platform
    val notes: List<String> = emptyList(),
    // Jumlah frame yang di-drop
    val droppedFrames: Long = 0L,
    // Mode performa aktif
    val perf: String = "",
    // Laju frame yang terkirim
    val sentFps: Float = 0f,
    val hot: Boolean = false,
    val sharedHidden: Boolean = false,
    val micDb: Float = -90f,
    val talking: Boolean = false,
    val audioRoute: String = ""
)
