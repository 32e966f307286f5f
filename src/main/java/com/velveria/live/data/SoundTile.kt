package com.velveria.live.data

import kotlinx.serialization.Serializable

/** Кастомная плитка звука. */
@Serializable
data class SoundTile(
    val id: String = newId(),
    val name: String,
    val uri: String,
    val emoji: String = "🔊",
    val quick: Boolean = false,
    val volume: Int = 100,
)
