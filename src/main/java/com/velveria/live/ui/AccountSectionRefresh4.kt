package com.velveria.live.ui

import com.velveria.live.app

/**
 * Same account refresh as section 3, and it must run inside a coroutine.
 */
suspend fun refreshAccountFromSection4() {
    app.account.refresh()
}
