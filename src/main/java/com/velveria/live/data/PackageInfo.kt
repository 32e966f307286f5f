package com.velveria.live.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Paket berlangganan dari backend.
 */
@Serializable
data class PackageInfo(
    val code: String,
    val name: String,
    val price: Long,
    val duration_days: Int,
    val description: String = "",
    val purchasable: Boolean = true, // false = tak bisa dibeli
    // Nilai mentah (JSON) per fitur.
    val features: Map<String, JsonElement> = emptyMap(),
)
