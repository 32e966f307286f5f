package com.velveria.live.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode saved data missing a field; a
 * default Trigger is disabled and, once enabled, matches any gift on any platform.
 */
@Serializable
data class Trigger(
    val enabled: Boolean = false,
    val platform: Platform? = null,       // null = 任意
    val events: Set<EventType> = setOf(EventType.GIFT),
    val giftName: String = "",            // 空 = 任意礼物
    val minCount: Int = 1,                // 礼物最低数量
    val minAmount: Long = 0,              // 单次总价值（厘）下限，低于则不触发
    val keyword: String = "",             // 弹幕关键词（含即命中，逗号分隔多个）
    val userFilter: String = "",          // 用户名包含（空=任意）
    val showSeconds: Int = 5,             // 弹窗/音效停留秒
    val audioUri: String = "",            // 音频 URI（空=用默认提示音）
    val ttsTemplate: String = "",         // 朗读模板，可用占位符 {user} {nick} {gift} {count} {comment} {platform}
    val steps: List<InteractionStep> = emptyList(),  // 多步编排
    val repeatPerCount: Boolean = false,  // 礼物个数累计
    val followerOnly: Boolean = false,    // 仅老朋友/审查
    val condition: String = "",           // 条件表达式（高级）
    val stayUntilNext: Boolean = false,   // 锁定：后续事件不匹配则保持当前场景展示
)
