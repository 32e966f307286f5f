package com.velveria.live.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Snapshot akun. features/limits arbitrer per paket; flag dan limit hanya
 * berlaku saat akun aktif.
 */
data class Account(
    val email: String,
    val name: String,
    val role: String,
    val active: Boolean,
    val packageName: String?,
    val packageCode: String?,
    val expiresAt: Long,
    val features: Map<String, JsonElement>,
    val tiktokUniqueId: String,
    val tiktokLocked: Boolean,
    /** Sisa jam dalam milidetik. */
    val hoursMs: Long = 0,
    /** Paket berbasis-kuota-jam. */
    val usesHours: Boolean = false,
    /** Paket tanpa batas. */
    val unlimited: Boolean = false,
) {
    /**
     * Inactive accounts always get false. A missing key, JSON null or non-boolean value also gives
     * false; an object or array value throws.
     */
    fun flag(key: String): Boolean =
        active && features[key]?.jsonPrimitive?.booleanOrNull == true

    /**
     * Inactive accounts, missing keys and non-integer values all return fallback.
     */
    fun limit(key: String, fallback: Int): Int =
        if (active) features[key]?.jsonPrimitive?.intOrNull ?: fallback else fallback
}
