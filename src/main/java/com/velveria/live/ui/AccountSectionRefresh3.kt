package com.velveria.live.ui

import com.velveria.live.app

/**
 * Suspends until the account refresh completes, so call only from a coroutine.
 */
suspend fun refreshAccountFromSection3() {
    app.account.refresh()
}
