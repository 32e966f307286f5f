/*
 * Describes one broadcast destination as a server plus a key, with the server defaulting per
 * platform and readiness and the push URL derived from both.
 */
package com.velveria.live.data

import kotlinx.serialization.Serializable

/**
 * Satu tujuan siaran.
 */
@Serializable
data class Destination(
    val platform: Platform,
    val server: String = defaultServer(platform),
    val key: String = "",
    val enabled: Boolean = false,
    val useAccount: Boolean = false,
) {
    /**
     * True for account-based destinations, or when the server starts with rtmp and a key is set;
     * CUSTOM may omit the key.
     */
    val ready: Boolean
        get() = useAccount || (server.startsWith("rtmp") && (key.isNotBlank() || platform == Platform.CUSTOM))

    val url: String get() = if (key.isBlank()) server else server.trimEnd('/') + "/" + key

    companion object {
        val streamable = listOf(
            Platform.YOUTUBE, Platform.TIKTOK, Platform.FACEBOOK, Platform.TWITCH,
            Platform.KICK, Platform.INSTAGRAM, Platform.GOSH, Platform.CUSTOM,
        )

        /**
         * Unlisted platforms get an empty server, which fails the rtmp check in ready.
         */
        fun defaultServer(p: Platform) = when (p) {
            Platform.YOUTUBE  -> "rtmp://a.rtmp.youtube.com/live2"
            Platform.FACEBOOK -> "rtmps://live-api-s.facebook.com:443/rtmp"
            Platform.TWITCH   -> "rtmp://live.twitch.tv/app"
            Platform.KICK     -> "rtmps://fa723fc1b171.global-contribute.live-video.net/app"
            else              -> ""
        }
    }
}
