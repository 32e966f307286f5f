/* SKELETON (to be replaced) */
package com.velveria.live.events

import com.velveria.live.data.Platform

class KickConnector(hub: EventHub) : Connector(Platform.KICK, hub) {
    override suspend fun run() { error("not yet") }
}
