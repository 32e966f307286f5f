/*
 * Exposes account logout as one suspending call, and any exception from it reaches the caller.
 */
package com.velveria.live.ui

import com.velveria.live.app

suspend fun logoutAction() { app.account.logout() }
