/*
 * Suspending wrapper that asks the shared account object to refresh.
 */
package com.velveria.live.ui

import com.velveria.live.app

suspend fun refreshAccount() {
    app.account.refresh()
}
