/*
 * Serializable step with a kind, start and end points as screen fractions, and a duration in
 * milliseconds.
 */
package com.velveria.live.data

import kotlinx.serialization.Serializable

@Serializable
data class InteractionStep(
    val kind: StepKind = StepKind.TAP,
    val x: Float = 0.5f,           // 0..1 屏幕比例
    val y: Float = 0.5f,
    val x2: Float = 0.5f,          // SWIPE 终点
    val y2: Float = 0.3f,
    val durationMs: Long = 80,
)
