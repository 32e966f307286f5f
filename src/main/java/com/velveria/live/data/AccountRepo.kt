package com.velveria.live.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Throws when the element isn't a primitive or isn't an Int.
 */
private val keepInt: (JsonElement) -> Int = { it.jsonPrimitive.int }
