/*
 * Relays donations from the backend's /donations WebSocket into the event hub. Each run() round
 * checks the address and token, opens the socket, and suspends on done until the socket fails or
 * closes. Both outcomes end the round with an exception, which Connector's loop retries. Only JSON
 * messages whose type is donation become events. onStop closes the stored socket.
 */
package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Donasi lewat relay WebSocket server Velveria (butuh alamat server + token login).
 */
class DonationConnector(hub: EventHub, private val backend: () -> Backend) : Connector(Platform.DONATION, hub) {

    private var ws: WebSocket? = null

    override suspend fun run() {
        val be = backend()
        // This is a plain exception rather than a FatalConnError, so Connector retries it with
        // backoff instead of stopping.
        if (!be.configured) throw IllegalArgumentException("Isi alamat Server Velveria di Alat › Server")
        if (be.token.isBlank()) throw IllegalArgumentException("Login dulu di menu Profil")
        val url = be.ws("/donations")
        val done = CompletableDeferred<Unit>()
        ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = connected("Relay siap")
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not valid JSON is skipped without ending the connection.
                val o = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return
                if (o.str("type") == "donation") {
                    val name = o.str("name") ?: "Seseorang"
                    // An amount of "12.5" gives 12 coins, and a missing or non-numeric amount
                    // gives 0.
                    emit(
                        LiveEvent(
                            type = EventType.DONATION,
                            platform = platform,
                            user = name,
                            nickname = name,
                            comment = o.str("message") ?: "",
                            gift = o.str("platform") ?: "",
                            coins = o.str("amount")?.toDoubleOrNull()?.toLong() ?: 0,
                        ),
                    )
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                done.completeExceptionally(t)
            }

            // Even a normal close completes exceptionally, so Connector reconnects, with backoff
            // reset because onOpen had set ON.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                done.completeExceptionally(IllegalStateException("Relay ditutup"))
            }
        })
        done.await()
    }

    override fun onStop() {
        ws?.close(1000, null)
        ws = null
    }
}
