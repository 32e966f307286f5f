/*
 * Offers five fixed separators as single-choice pills; the stored value keeps its spaces while the
 * label shows it trimmed.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.velveria.live.data.Element

class SeparatorPills(
    private val element: Element,
    private val update: ((Element) -> Element) -> Unit,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        listOf("   \u2022   ", "   |   ", "   \u2728   ", "   \u2764\ufe0f   ", "   \u2605   ").forEach { s ->
            Pill(s.trim(), element.separator == s, { update { it.copy(separator = s) } })
        }
    }
}
