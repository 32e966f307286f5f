/*
 * Holds one snapshot of live-stream settings: stream destinations, video encoding, audio mixing
 * and broadcast metadata. All properties are vals, so a change means building a new instance, for
 * example through the data class copy().
 */
package com.velveria.live.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional, and input
 * that lacks a key decodes to the value given here. The default destination list holds one
 * Destination per entry of Destination.streamable.
 */
@Serializable
data class LiveSettings(
    val destinations: List<Destination> = Destination.streamable.map { Destination(it) },
    val orientation: Orientation = Orientation.FOLLOW_SCENE,
    val resolution: Int = 720,
    val fps: Int = 30,
    val bitrateKbps: Int = 2500,
    val codec: Codec = Codec.AUTO,
    val adaptiveBitrate: Boolean = true,
    val keepBitrateWhenHot: Boolean = false,

    val gameSound: Boolean = true,
    val mic: Boolean = true,
    val micVolume: Int = 100,
    val gameVolume: Int = 80,
    val noiseReduction: Boolean = true,
    val autoMicBoost: Boolean = true,
    val gameFollowsPhone: Boolean = false,
    val echoCancel: Boolean = true,
    val duckGameWhileTalking: Int = 1,
    val keepScreenOn: Boolean = true,
    val muteMicOnWaiting: Boolean = false,
    val audioMode: String = "JERNIH",
    val rtmpSocket: String = "STANDAR",
    val h265Failed: Boolean = false,
    val sceneId: String = "",
    val ytTitle: String = "Live game bareng!",
    val ytDescription: String = "",
    val ytPrivacy: String = "public",
    val ytLatency: String = "low",
    val showInLiveNow: Boolean = true
)
