/*
 * Lists placeholder tokens as pills never shown selected; tapping one appends the token to the
 * element's text, so repeated taps append it repeatedly.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.velveria.live.data.Element

class TokenPillsContent(
    private val update: ((Element) -> Element) -> Unit,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        listOf("{username}", "{comment}", "{gift}", "{giftCount}", "{coins}", "{amount}", "{totalLikes}", "{viewers}", "{platform}").forEach { t ->
            Pill(t, false, { update { it.copy(text = it.text + t) } })
        }
    }
}
