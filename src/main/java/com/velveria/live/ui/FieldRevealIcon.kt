/*
 * Draws the eye icon for a password field, picking image and description from a shared reveal
 * flag.
 */
package com.velveria.live.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Ikon mata sesuai status lihat/sembunyikan password. */
@Composable
fun FieldRevealIcon(reveal: MutableState<Boolean>) {
    // The icon shows the action a tap would take: VisibilityOff while revealed, Visibility while
    // hidden. The caller owns and flips the state, and reading its value makes the icon redraw on
    // change.
    Icon(
        imageVector = if (reveal.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        contentDescription = if (reveal.value) "Sembunyikan password" else "Lihat password"
    )
}
