/*
 * Serializable tier settings; fields missing on decode default to 1 coin, count 1, 30 seconds.
 */
package com.velveria.live.data

import kotlinx.serialization.Serializable

@Serializable
data class VideoTier(
    val minCoins: Int = 1,
    val full: Boolean = false,
    val count: Int = 1,
    val seconds: Int = 30,
)
