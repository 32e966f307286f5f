/*
 * Sends the login form's current email and password to the shared account login.
 */
package com.velveria.live.ui

import androidx.compose.runtime.MutableState
import com.velveria.live.app

suspend fun loginFromAuthForm(email: MutableState<String>, password: MutableState<String>) {
    app.account.login(email.value, password.value)
}
