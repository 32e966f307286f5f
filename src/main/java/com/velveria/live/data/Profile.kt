package com.velveria.live.data

import kotlinx.serialization.Serializable

/** Identitas/preferensi pengguna. */
@Serializable
data class Profile(
    val displayName: String = "Streamer",
    val handle: String = "",
    val language: String = "id",
    val diagnostics: Boolean = true,
)
