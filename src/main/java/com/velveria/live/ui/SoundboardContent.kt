/*
 * Draws the soundboard as fixed 100dp tiles inside a caller-provided FlowRow: one tile per
 * SoundTile, then an add-audio tile and a cloud SFX tile. Tapping a sound tile plays it through
 * app.engine, and a long press stores that tile in editing. The add tile launches the caller's
 * picker, and the cloud tile sets cloudSfx to true. All state lives in the caller's MutableState
 * holders, so this function only writes them and never reads them back.
 */
package com.velveria.live.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velveria.live.app
import com.velveria.live.data.SoundTile
import com.velveria.live.ui.theme.accent
import com.velveria.live.ui.theme.line
import com.velveria.live.ui.theme.muted
import com.velveria.live.ui.theme.panel

@Composable
fun FlowRowScope.SoundboardContent(
    sounds: List<SoundTile>,
    pick: ManagedActivityResultLauncher<Array<String>, Uri?>,
    volume: Int,
    editing: MutableState<SoundTile?>,
    cloudSfx: MutableState<Boolean>,
) {
    sounds.forEach { s ->
        // Tap plays the sound, long press opens it for editing.
        val onHold = remember(s) { { editing.value = s } }
        // Playback level is master volume times tile volume over 100, with integer division: 80 *
        // 50 / 100 = 40, and 33 * 3 / 100 = 0. Keying on volume rebuilds the lambda when the
        // master level changes, so a tap never plays at an old level.
        val onTap = remember(s, volume) {
            { app.engine.play(s.uri, volume * s.volume / 100) }
        }
        Column(
            Modifier.size(100.dp)
                .clip(RoundedCornerShape(12.dp)).background(panel)
                .border(1.dp, if (s.quick) accent else line, RoundedCornerShape(12.dp))
                .combinedClickable(onClick = onTap, onLongClick = onHold)
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(s.emoji, fontSize = 28.sp)
            // Long names are cut to two lines with an ellipsis so they stay inside the 100dp tile.
            Text(s.name, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (s.quick) Text("CEPAT", color = accent, fontSize = 9.sp, fontWeight = FontWeight.Black)
        }
    }
    // Tombol tambah audio.
    val onAdd = remember(pick) { { pick.launch(arrayOf("audio/*")) } }
    Column(
        Modifier.size(100.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clickable(onClick = onAdd),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("+", color = accent, fontSize = 28.sp)
        Text("Tambah audio", color = muted, fontSize = 11.sp)
    }
    // SFX cloud.
    val openCloudSfx = remember { { cloudSfx.value = true } }
    Column(
        Modifier.size(100.dp)
            .clip(RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp))
            .clickable(onClick = openCloudSfx),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("☁", color = accent, fontSize = 26.sp)
        Text("SFX cloud", color = muted, fontSize = 11.sp)
    }
}
