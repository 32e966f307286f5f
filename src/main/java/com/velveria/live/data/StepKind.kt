/*
 * Declares the fixed set of six kinds a step can take.
 */
package com.velveria.live.data

enum class StepKind { TAP, SWIPE, WAIT, HOME, BACK, RECENTS }
