package com.velveria.live.overlay

import com.velveria.live.data.Scene
import com.velveria.live.engine.ActiveShow
import com.velveria.live.events.LiveEvent
import com.velveria.live.events.SessionStats

/**
 * Bir ekranı çizmek için gereken girdiler — saf veri.
 */
data class RenderInput(
    val scene: Scene,
    val stats: SessionStats,
    val history: List<LiveEvent>,
    val shows: Map<String, ActiveShow>,
    val editor: Boolean,
    val now: Long = System.currentTimeMillis(),
    /** true → sahne arka planı şeffaf. */
    val transparentBg: Boolean = true,
    /** Çizilecek katman (varsayılan: tümü). */
    val layer: Layer = Layer.ALL,
    /** Mikrofon seviyesi (dB). */
    val micDb: Float = -90f,
    val phoneView: Boolean = false,
    /** Hazır marquee listesi; null olabilir. */
    val marquees: List<MarqueeSpec>? = null,
    val marqueeSlots: Int = 3,
    val bubbles: Int = 0,
    val minIndex: Int = -1,
    val maxIndex: Int = Int.MAX_VALUE,
)
