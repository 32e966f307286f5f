/*
 * Shows a save button that writes the edited name, emoji, quick flag and volume onto the store's
 * tile with the same id, then sets editing to null.
 */
package com.velveria.live.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.velveria.live.R
import com.velveria.live.app
import com.velveria.live.data.SoundTile

@Composable
@Suppress("LongParameterList")
internal fun SoundboardSaveButton(
    tile: SoundTile,
    name: MutableState<String>,
    emoji: MutableState<String>,
    quick: MutableState<Boolean>,
    vol: MutableState<Float>,
    editing: MutableState<SoundTile?>,
) {
    // Keys are the state holders, not their values. Each click reads .value fresh, so the latest
    // edits are saved without rebuilding the lambda.
    val onClick = remember(tile, name, emoji, quick, vol) {
        {
            app.store.edit { s ->
                s.copy(
                    sounds = s.sounds.map { x ->
                        if (x.id == tile.id) {
                            x.copy(
                                name = name.value,
                                emoji = emoji.value,
                                quick = quick.value,
                                volume = vol.value.toInt(),
                            )
                        } else {
                            x
                        }
                    },
                )
            }
            editing.value = null
        }
    }
    TextButton(onClick = onClick) { Text(stringResource(R.string.form_save)) }
}
