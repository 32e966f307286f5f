/*
 * Submits the registration form by forwarding each field's current value, in order, to the shared
 * account register call.
 */
package com.velveria.live.ui

import androidx.compose.runtime.MutableState
import com.velveria.live.app
import com.velveria.live.data.AccountRepo

suspend fun registerFromAuthForm(
    name: MutableState<String>,
    email: MutableState<String>,
    whatsapp: MutableState<String>,
    tiktok: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>
) {
    app.account.register(
        name.value,
        email.value,
        AccountRepo.normalizeWa(whatsapp.value),
        tiktok.value,
        password.value,
        confirm.value
    )
}
