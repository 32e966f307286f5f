package com.velveria.live.data

import kotlinx.serialization.Serializable

/** 单场直播的持久化记录。 */
@Serializable
data class SessionRecord(
    val startedAt: Long,
    val durationMs: Long,
    val scene: String = "",
    val destinations: List<String> = emptyList(),
    val info: String = "",
    // 核心数据
    val gifts: Long = 0,
    val coins: Long = 0,
    val likes: Long = 0,
    val follows: Long = 0,
    val shares: Long = 0,
    val chats: Long = 0,
    val peakViewers: Int = 0,
    val donation: Long = 0,
    val topGifter: String = "",
    // 推流质量
    val droppedFrames: Long = 0,
    val endReason: String = "",
)
