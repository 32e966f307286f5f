/*
 * A lenient shared Json instance, null-tolerant accessors that step into a JsonElement by key, and
 * a blocking GET that returns a page body as text. Each accessor returns null when the receiver is
 * not an object or the value has the wrong shape.
 */
package com.velveria.live.events

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal val json = Json { ignoreUnknownKeys = true }
fun JsonElement?.obj(k: String): JsonObject? = (this as? JsonObject)?.get(k) as? JsonObject
fun JsonElement?.arr(k: String): JsonArray? = (this as? JsonObject)?.get(k) as? JsonArray
/**
 * runCatching turns a value whose jsonPrimitive access throws, such as a nested object or array,
 * into null.
 */
fun JsonElement?.str(k: String): String? = (this as? JsonObject)?.get(k)?.runCatching { jsonPrimitive.content }?.getOrNull()

/** A page's HTML, fetched as a desktop browser does. */
internal fun httpGet(url: String): String {
    val req = okhttp3.Request.Builder().url(url)
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Safari/537.36")
        .header("Accept-Language", "id-ID,id;q=0.9,en;q=0.8")
        .build()
    // This call blocks. A non-2xx status throws IllegalStateException, and a missing body yields
    // an empty string.
    return http.newCall(req).execute().use { res ->
        if (!res.isSuccessful) error("HTTP ${res.code}")
        res.body?.string() ?: ""
    }
}
