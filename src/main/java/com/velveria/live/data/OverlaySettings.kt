/*
 * Holds overlay, floating window, text-to-speech and notification preferences as one immutable
 * value that kotlinx.serialization can encode and decode.
 */
package com.velveria.live.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field fills in that default instead
 * of failing.
 */
@Serializable
data class OverlaySettings(
    val opacity: Int = 80,
    val floatingSide: String = "RIGHT",
    val floatingSize: Int = 100,
    val ttsEnabled: Boolean = false,
    val ttsRate: Float = 1.0f,
    val ttsNeural: Boolean = true,
    val ttsVoice: String = "RANDOM",
    val ttsEvents: Set<EventType> = setOf(EventType.CHAT, EventType.GIFT),
    val hostNotifEvents: Set<EventType> = emptySet(),
    val notifPosition: String = "SIDE",
    val historyChats: Int = 100,
    val interactionOffAfterLive: Boolean = true,
    val floatingScale: Int = 100,
    val floatingAlpha: Int = 90,
)
