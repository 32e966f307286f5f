package com.velveria.live.events

import java.net.URLEncoder

/**
 * Alamat backend Velveria + token login.
 */
data class Backend(val url: String, val token: String) {
    val configured get() = url.isNotBlank()

    /** URL HTTP(S) absolut untuk path tertentu. */
    fun http(path: String): String = url.trim().trimEnd('/').replaceFirst("wss://", "https://").replaceFirst("ws://", "http://") + path

    /**
     * URL WebSocket untuk path tertentu, dengan token + (opsional) parameter tambahan.
     */
    fun ws(path: String, params: Map<String, String> = emptyMap()): String {
        val host = url.trim().trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val all = params + ("token" to token)
        return host + path + "?" + all.entries.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
    }
}
