/*
 * Holds serializable connection settings for one platform; target and apiKey default to blank, and
 * autoAtGoLive defaults to false.
 */
package com.velveria.live.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionConfig(
    val platform: Platform,
    val target: String = "",
    val apiKey: String = "",
    val autoAtGoLive: Boolean = false,
)
