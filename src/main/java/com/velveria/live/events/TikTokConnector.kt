package com.velveria.live.events

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * JsonNull, arrays and primitives all return false, and only objects pass.
 */
private fun JsonElement.isObj(): Boolean =
    this is JsonObject
