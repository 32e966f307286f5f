package com.velveria.live.ui

import com.velveria.live.app

suspend fun voucherShowLiveAction(on: Boolean) {
    // Any failure is discarded, so the caller cannot tell whether the setting changed.
    runCatching { app.account.setShowLive(on) }
}
