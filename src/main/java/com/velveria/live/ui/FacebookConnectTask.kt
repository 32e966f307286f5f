/*
 * Drives a two-step Facebook link. With no code held, it fetches one and stores it. Otherwise it
 * polls with that code and reports approval in status.
 */
package com.velveria.live.ui

import androidx.compose.runtime.MutableState
import com.velveria.live.app
import com.velveria.live.data.AccountRepo

internal class FacebookConnectTask(
    private val fbCode: MutableState<AccountRepo.FbCode?>,
    private val status: MutableState<String>
) {
    suspend fun run() {
        val code = fbCode.value
        if (code == null) {
            runCatching { app.account.facebookStart() }
                .onSuccess { fbCode.value = it }
                .onFailure { status.value = it.message ?: "Gagal" }
        } else {
            // Any failure while polling counts as not yet approved.
            val done = runCatching { app.account.facebookPoll(code.code) }.getOrDefault(false)
            status.value = if (done) "Facebook tersambung ✓" else "Belum disetujui di Facebook"
        }
    }
}
