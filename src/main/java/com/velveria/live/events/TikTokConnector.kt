package com.velveria.live.events

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * JsonNull, arrays and primitives all return false, and only objects pass.
 */
private fun JsonElement.isObj(): Boolean =
    this is JsonObject

// The helpers of YouTubeConnectorKt.kt in the call form that the TikTok and Facebook parsers use.
internal fun obj(e: JsonElement?, k: String): JsonObject? = e.obj(k)
internal fun arr(e: JsonElement?, k: String) = e.arr(k)
internal fun str(e: JsonElement?, k: String): String? = e.str(k)
