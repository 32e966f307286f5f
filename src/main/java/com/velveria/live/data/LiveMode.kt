/*
 * Selects one of two live modes; declaration order gives ordinals 0 and 1.
 */
package com.velveria.live.data

enum class LiveMode { OVERLAY, ENCODER }
