package com.velveria.live.ui

import com.velveria.live.app
import kotlin.coroutines.cancellation.CancellationException

suspend fun saveShowLive(on: Boolean) {
    // A refused change puts the local toggle back, so it shows what the server keeps.
    runCatching { app.account.setShowLive(on) }.onFailure {
        if (it !is CancellationException) app.store.edit { s -> s.copy(live = s.live.copy(showInLiveNow = !on)) }
    }
}
