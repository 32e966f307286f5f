/*
 * Shows three buttons for the element's image slots; each stores its slot index in pngSlot and
 * then launches the image picker filtered to image types.
 */
package com.velveria.live.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velveria.live.data.Element

class ImagePickButtons(
    private val element: Element,
    private val pickImage: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pngSlot: MutableState<Int>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // The slot is written before launch so it is already set when the picked Uri returns; slot
        // 0 maps to imageUri, 1 to imageUri2, 2 to imageUri3, and a check mark appears once that
        // URI is non-blank.
        GhostButton(if (element.imageUri.isBlank()) "Diam" else "Diam ✓", onClick = { pngSlot.value = 0; pickImage.launch(arrayOf("image/*")) })
        GhostButton(if (element.imageUri2.isBlank()) "Bicara" else "Bicara ✓", onClick = { pngSlot.value = 1; pickImage.launch(arrayOf("image/*")) })
        GhostButton(if (element.imageUri3.isBlank()) "Teriak" else "Teriak ✓", onClick = { pngSlot.value = 2; pickImage.launch(arrayOf("image/*")) })
    }
}
