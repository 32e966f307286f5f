/*
 * Runs a sound check, mirroring its progress text into one Compose state and its outcome, or an
 * error result, into another.
 */
package com.velveria.live.ui

import androidx.compose.runtime.MutableState
import com.velveria.live.stream.SoundCheck
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

suspend fun runSoundCheck(
    scope: CoroutineScope,
    phase: MutableState<String>,
    result: MutableState<SoundCheck.Result?>,
) {
    runCatching {
        SoundCheck.run { phase.value = it }
    }.onSuccess { result.value = it }.onFailure {
        // runCatching also catches cancellation, so it is rethrown here and never shown as a
        // failed result.
        if (it is CancellationException) throw it
        // Failures report both levels as -90f, with the exception message or the fallback text as
        // the single entry.
        result.value = SoundCheck.Result(-90f, -90f, listOf(it.message ?: "Gagal"))
    }
    // Cleared on both outcomes; a cancelled check leaves with its screen.
    phase.value = ""
}
