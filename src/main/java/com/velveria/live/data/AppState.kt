package com.velveria.live.data

import com.velveria.live.events.ScoreRow
import kotlinx.serialization.Serializable

/** The full persisted application state. */
@Serializable
data class AppState(
    val mode: LiveMode = LiveMode.ENCODER,
    val onboarded: Boolean = false,
    val live: LiveSettings = LiveSettings(),
    val overlay: OverlaySettings = OverlaySettings(),
    val connections: List<ConnectionConfig> = listOf(
        Platform.TIKTOK,
        Platform.YOUTUBE,
        Platform.TWITCH,
        Platform.KICK,
        Platform.FACEBOOK,
        Platform.DONATION,
    ).map {
        /**
         * Each platform gets one default entry in the listed order, so a fresh state holds six
         * configs.
         */
        ConnectionConfig(platform = it)
    },
    val scenes: List<Scene> = listOf(Scene.starter()),
    val activeSceneId: String = "",
    val sounds: List<SoundTile> = emptyList(),
    val soundVolume: Int = 80,
    val profile: Profile = Profile(),
    val sessions: List<SessionRecord> = emptyList(),
    val songFollowersOnly: Boolean = false,
    val boardResetEachLive: Boolean = true,
    val boardByCount: Boolean = false,
    val boardScores: Map<String, ScoreRow> = emptyMap(),
    val accountKey: String = "",
    val backendUrl: String = "https://api.backend.example",
    val backendToken: String = "",
)
