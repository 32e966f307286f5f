/*
 * Checks that one raw chat frame from Twitch (an IRC PRIVMSG line with tags) and one from Kick (a
 * JSON envelope whose data field is itself a JSON string) each become exactly one CHAT event.
 */
package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatFrameTest {
    /**
     * Flattens an event into the five fields both tests compare, so a failure shows every field at
     * once.
     */
    private fun LiveEvent.parts() = listOf(type, platform, user, nickname, comment)

    @Test fun twitchPrivmsgIsOneChat() {
        val ev = twitchEvent("@badge-info=;badges=;color=#FF4500;display-name=Sari;emotes=;id=1a;mod=0;room-id=7;" +
            "subscriber=0;tmi-sent-ts=1700000000000;turbo=0;user-id=9;user-type= :sari!sari@sari.tmi.twitch.tv PRIVMSG #budi :halo semua")!!
        // The expected user is the lowercase login from the prefix, the nickname is the
        // display-name tag, and the comment is the text after the channel.
        assertEquals(listOf(EventType.CHAT, Platform.TWITCH, "sari", "Sari", "halo semua"), ev.parts())
    }

    @Test fun kickChatMessageIsOneChat() {
        val data = """{"id":"m1","chatroom_id":42,"content":"halo [emote:37226:KEKW]","type":"message",""" +
            """"sender":{"id":5,"username":"Rina_K","slug":"rina-k","identity":{"color":"#75FD46","badges":[]}}}"""
        // JsonPrimitive(data) writes the inner object as an escaped JSON string, so data is a
        // string, not an object. The expected user comes from slug, the nickname from username,
        // and the emote marker is reduced to its name.
        val frame = """{"event":"App\\Events\\ChatMessageEvent","data":${kotlinx.serialization.json.JsonPrimitive(data)},"channel":"chatrooms.42.v2"}"""
        assertEquals(listOf(listOf(EventType.CHAT, Platform.KICK, "rina-k", "Rina_K", "halo KEKW")), kickEvents(frame).map { it.parts() })
    }
}
