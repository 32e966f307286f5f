/*
 * Sends one heartbeat flagged false, ignoring any exception it throws.
 */
package com.velveria.live.stream

import com.velveria.live.app

class StopLiveHeartbeat {
    suspend operator fun invoke() {
        runCatching { app.account.heartbeat(false, emptyList(), "") }
    }
}
