package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Kick — chatroom publik channel lewat socket Pusher milik Kick (tanpa login).
 * Chat dan sub/gift sub.
 */
class KickConnector(hub: EventHub) : Connector(Platform.KICK, hub) {

    private var ws: WebSocket? = null

    override suspend fun run() {
        // Accepts "name", "@name" or a kick.com link.
        val slug = config.target.trim().substringAfter("kick.com/").removePrefix("@")
            .substringBefore('/').substringBefore('?').lowercase()
        if (slug.isBlank()) throw IllegalArgumentException("Isi nama channel Kick")
        // The channel's chatroom id comes from Kick's public channel API.
        val room = json.parseToJsonElement(httpGet("https://kick.com/api/v2/channels/$slug"))
            .obj("chatroom").str("id") ?: throw IllegalStateException("Chatroom Kick tidak ditemukan")
        val done = CompletableDeferred<Unit>()
        ws = http.newWebSocket(
            Request.Builder().url("wss://ws-us2.pusher.com/app/32cbd69e4b950bf97679?protocol=7&client=js&version=8.4.0&flash=false").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val o = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return
                    when (o.str("event")) {
                        "pusher:connection_established" ->
                            webSocket.send("""{"event":"pusher:subscribe","data":{"auth":"","channel":"chatrooms.$room.v2"}}""")
                        "pusher_internal:subscription_succeeded" -> connected("kick.com/$slug")
                        "pusher:ping" -> webSocket.send("""{"event":"pusher:pong","data":{}}""")
                        "pusher:error" -> done.completeExceptionally(IllegalStateException(o.obj("data").str("message") ?: "Kick menolak"))
                        else -> kickEvents(text).forEach { emit(it) }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    done.completeExceptionally(IllegalStateException(t.message ?: "Gagal tersambung"))
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null); done.completeExceptionally(IllegalStateException("Kick menutup koneksi ($code)"))
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    done.completeExceptionally(IllegalStateException("Kick menutup koneksi ($code)"))
                }
            })
        // Suspends until the socket fails or closes.
        done.await()
    }

    override fun onStop() { ws?.close(1000, null); ws = null }
}

/**
 * One Pusher frame of the chatroom as events; its `data` is itself a JSON string. ChatMessageEvent
 * → CHAT (emote codes "[emote:id:name]" become their name), SubscriptionEvent → MEMBER,
 * GiftedSubscriptionsEvent → MEMBER for each recipient. Anything else gives none.
 */
internal fun kickEvents(frame: String): List<LiveEvent> {
    val o = runCatching { json.parseToJsonElement(frame) }.getOrNull() ?: return emptyList()
    val d = runCatching { json.parseToJsonElement(o.str("data") ?: "") }.getOrNull() ?: return emptyList()
    return when (o.str("event")) {
        "App\\Events\\ChatMessageEvent" -> {
            val sender = d.obj("sender")
            val name = sender.str("username") ?: "Kick user"
            val text = Regex("""\[emote:\d+:([^\]]*)]""").replace(d.str("content") ?: "", "$1")
            listOf(LiveEvent(EventType.CHAT, Platform.KICK, sender.str("slug") ?: name, name, comment = text))
        }
        "App\\Events\\SubscriptionEvent" -> listOfNotNull(d.str("username")?.let { LiveEvent(EventType.MEMBER, Platform.KICK, it) })
        "App\\Events\\GiftedSubscriptionsEvent" ->
            d.arr("gifted_usernames").orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
                .map { LiveEvent(EventType.MEMBER, Platform.KICK, it) }
        else -> emptyList()
    }
}
