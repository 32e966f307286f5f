@file:JvmName("YouTubeConnectorKt")

package com.velveria.live.events

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal val json = Json { ignoreUnknownKeys = true }
/**
 * Each helper returns null for a non-object receiver, an absent key or a value of the wrong kind.
 */
fun JsonElement?.obj(k: String): JsonObject? = (this as? JsonObject)?.get(k) as? JsonObject
fun JsonElement?.arr(k: String): JsonArray? = (this as? JsonObject)?.get(k) as? JsonArray
fun JsonElement?.str(k: String): String? = (this as? JsonObject)?.get(k)?.runCatching { jsonPrimitive.content }?.getOrNull()
