/* SKELETON (to be replaced) */
package com.velveria.live.events

import com.velveria.live.data.Platform

class TwitchConnector(hub: EventHub) : Connector(Platform.TWITCH, hub) {
    override suspend fun run() { error("not yet") }
}
