package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Twitch — chat publik lewat IRC di atas WebSocket, dibaca anonim (justinfan) tanpa login.
 * Chat, bits dan sub/resub/gift sub.
 */
class TwitchConnector(hub: EventHub) : Connector(Platform.TWITCH, hub) {

    private var ws: WebSocket? = null

    override suspend fun run() {
        // Accepts "name", "#name" or a twitch.tv link.
        val channel = config.target.trim().substringAfter("twitch.tv/").removePrefix("#")
            .substringBefore('/').substringBefore('?').lowercase()
        if (channel.isBlank()) throw IllegalArgumentException("Isi nama channel Twitch")
        val done = CompletableDeferred<Unit>()
        ws = http.newWebSocket(Request.Builder().url("wss://irc-ws.chat.twitch.tv:443").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("CAP REQ :twitch.tv/tags twitch.tv/commands")
                webSocket.send("PASS SCHMOOPIIE")
                webSocket.send("NICK justinfan${Random.nextInt(10_000, 99_999)}")
                webSocket.send("JOIN #$channel")
            }

            // One frame may carry several IRC lines.
            override fun onMessage(webSocket: WebSocket, text: String) {
                for (line in text.split("\r\n")) when {
                    line.startsWith("PING") -> webSocket.send("PONG" + line.removePrefix("PING"))
                    // ROOMSTATE follows a successful JOIN.
                    " ROOMSTATE #" in line -> connected("#$channel")
                    line.endsWith(" RECONNECT") -> done.completeExceptionally(IllegalStateException("Twitch minta sambung ulang"))
                    else -> twitchEvent(line)?.let { emit(it) }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                done.completeExceptionally(IllegalStateException(t.message ?: "Gagal tersambung"))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null); done.completeExceptionally(IllegalStateException("Twitch menutup koneksi ($code)"))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                done.completeExceptionally(IllegalStateException("Twitch menutup koneksi ($code)"))
            }
        })
        // Suspends until the socket fails or closes.
        done.await()
    }

    override fun onStop() { ws?.close(1000, null); ws = null }
}

/**
 * One IRC line ("@tags :prefix COMMAND #channel :text") as an event: PRIVMSG → CHAT, or GIFT when
 * it carries bits (coins = bits); USERNOTICE sub/resub → MEMBER, subgift → MEMBER for the
 * recipient. Anything else gives null.
 */
internal fun twitchEvent(line: String): LiveEvent? {
    var rest = line
    val tags = HashMap<String, String>()
    if (rest.startsWith("@")) {
        rest.substringBefore(' ').drop(1).split(';').forEach { tags[it.substringBefore('=')] = it.substringAfter('=', "") }
        rest = rest.substringAfter(' ')
    }
    var login = ""
    if (rest.startsWith(":")) { login = rest.substringBefore(' ').drop(1).substringBefore('!'); rest = rest.substringAfter(' ') }
    login = tags["login"] ?: login
    val name = tags["display-name"].orEmpty().ifBlank { login }
    val text = rest.substringAfter(" :", "")
    return when (rest.substringBefore(' ')) {
        "PRIVMSG" -> {
            val bits = tags["bits"]?.toLongOrNull() ?: 0
            if (bits > 0) LiveEvent(EventType.GIFT, Platform.TWITCH, login, name, comment = text, gift = "Bits", coins = bits)
            else LiveEvent(EventType.CHAT, Platform.TWITCH, login, name, comment = text)
        }
        "USERNOTICE" -> when (tags["msg-id"]) {
            "sub", "resub" -> LiveEvent(EventType.MEMBER, Platform.TWITCH, login, name, comment = text)
            "subgift" -> tags["msg-param-recipient-user-name"]?.let { r ->
                LiveEvent(EventType.MEMBER, Platform.TWITCH, r, tags["msg-param-recipient-display-name"].orEmpty().ifBlank { r })
            }
            else -> null
        }
        else -> null
    }
}
