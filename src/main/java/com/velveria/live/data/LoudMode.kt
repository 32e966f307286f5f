/*
 * Three loudness choices; declaration order gives SAME ordinal 0, MUTE_PHONE ordinal 2.
 */
package com.velveria.live.data

enum class LoudMode { SAME, LOUDER, MUTE_PHONE }
