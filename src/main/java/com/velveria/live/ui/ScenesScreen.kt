/*
 * Shows the saved scenes as a two-column grid of cards, filtered by a segmented control, plus a
 * card that opens the editor for a new scene. Scenes move through app.store: the clipboard icon
 * imports scene JSON, each card's menu activates, duplicates, exports, uploads or deletes its
 * scene, and CloudDialog lists presets from app.account for import. Every screen reads the same
 * app.store state, so any change saved from here recomposes the grid. Toasts report each outcome.
 */
package com.velveria.live.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velveria.live.MainActivity
import com.velveria.live.Route
import com.velveria.live.app
import com.velveria.live.data.Scene
import com.velveria.live.ui.theme.*
import kotlinx.coroutines.launch

@Composable
fun ScenesScreen(act: MainActivity) {
    // Collected as Compose state, so every store change, such as a save, delete or new active
    // scene, redraws the grid.
    val s by app.store.state.collectAsState()
    val ctx = LocalContext.current
    // Holds the label chosen in the segmented control. The when on the filter line matches these
    // exact strings, so a label renamed in the Segmented list must also be renamed there.
    var filter by remember { mutableStateOf("Semua") }
    // Any nonzero value shows CloudDialog, and 2 selects marketplace mode. The dialog's close
    // callback resets this to 0.
    var showMarket by remember { mutableStateOf(0) } // 0 none, 1 cloud presets, 2 marketplace
    // Any label that matches no branch, including the default "Semua", keeps every scene.
    val list = s.scenes.filter {
        when (filter) { "Landscape" -> it.landscape; "Portrait" -> !it.landscape; "Favorit" -> it.favourite; else -> true }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        ScreenHeader(tr("Scene"), tr("Tata letak overlay untuk live")) {
            Text("☁", Modifier.clickable { showMarket = 1 }.padding(8.dp), fontSize = 20.sp)
            Text("🛒", Modifier.clickable { showMarket = 2 }.padding(8.dp), fontSize = 20.sp)
            Icon(Icons.Rounded.ContentPaste, "Impor", Modifier.clickable {
                // Reads only the first clip item. An empty clipboard gives an empty string, and
                // importScene then returns null, which takes the hint toast branch.
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val text = cm.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                val sc = app.store.importScene(text)
                // The imported scene is saved as importScene returned it, so its id and name come
                // from the JSON.
                if (sc != null) { if (addScene(ctx, sc)) toast(ctx, "Scene \"${sc.name}\" diimpor") }
                else toast(ctx, "Salin JSON scene dulu (menu ⋮ › Salin JSON di HP lain)")
            }.padding(8.dp))
        }
        // Labels double as values here, so the identity mapping shows each label unchanged.
        Segmented(listOf("Semua", "Landscape", "Portrait", "Favorit"), filter, { it }, { filter = it })
        if (showMarket != 0) CloudDialog(showMarket == 2) { showMarket = 0 }
        Gap(10)
        // Grid 2 kolom
        val rows = list.chunked(2)
        // The weight lets the grid take the height left under the header and segments inside the
        // Column.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.weight(1f)) {
            // Each row's key joins its scene ids, so a row of scenes a and b gets the key "a, b".
            // LazyColumn needs unique keys, which holds only while scene ids are unique.
            items(rows, key = { row -> row.joinToString { r -> r.id } }) { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { scene -> Box(Modifier.weight(1f)) { SceneCard(act, scene, s.activeSceneId == scene.id) } }
                    // With an odd count, such as 5 scenes giving rows of 2, 2 and 1, this empty
                    // weighted box keeps the lone card at half width.
                    if (row.size == 1) Box(Modifier.weight(1f)) {}
                }
            }
            // Kartu untuk membuat scene baru: buka editor tanpa scene aktif.
            item {
                // Clears activeSceneId before opening the editor with no scene, so the editor
                // starts blank.
                Box(Modifier.fillMaxWidth().height(170.dp)
                    .clip(RoundedCornerShape(12.dp)).background(panel).border(1.dp, line, RoundedCornerShape(12.dp))
                    .clickable { app.store.edit { it.copy(activeSceneId = "") }; act.route = Route.Editor(null) },
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Add, null, tint = muted); Text("  Buat Scene Baru", color = muted, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Draws one scene as a card. Tapping the card opens the editor on its id and leaves the active
 * scene unchanged. Only the menu's first item sets the scene as active, and the border and badge
 * show that state.
 */
@Composable
private fun SceneCard(act: MainActivity, scene: Scene, isActive: Boolean) {
    val ctx = LocalContext.current
    // Each card keeps its own menu flag, so opening one card's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    // Uploads run in this scope, so they are cancelled if the card leaves composition, for example
    // after the scene is deleted.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(panel)
        .border(1.dp, if (isActive) accent else line, RoundedCornerShape(12.dp))
        .clickable { act.route = Route.Editor(scene.id) }.padding(8.dp)) {
        Box(Modifier.fillMaxWidth().height(116.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF050505)),
            contentAlignment = Alignment.Center) {
            // A landscape preview fills the width of the 116dp box and a portrait one fills its
            // height, so both keep their shape.
            ScenePreview(scene, if (scene.landscape) Modifier.fillMaxWidth() else Modifier.fillMaxHeight())
            if (isActive) Text("AKTIF", Modifier.align(Alignment.TopStart).padding(5.dp).background(accent, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp), color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Black)
        }
        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(scene.name, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
            Hint((if (scene.landscape) "Landscape" else "Portrait") + " · " + scene.elements.size + " elemen")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(if (scene.favourite) Icons.Rounded.Star else Icons.Rounded.StarBorder, null,
                    tint = amber, modifier = Modifier.clickable { app.store.saveScene(scene.copy(favourite = !scene.favourite)) }.padding(4.dp))
                Box(Modifier.weight(1f))
                Box { Icon(Icons.Rounded.MoreVert, null, modifier = Modifier.clickable { menu = true }.padding(4.dp))
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem(text = { Text("Aktifkan") }, onClick = { app.store.edit { it.copy(activeSceneId = scene.id) }; menu = false })
                    // The scene and every element get fresh ids, so the copy shares no id with the
                    // original and has its own grid key.
                    DropdownMenuItem(text = { Text("Duplikat") }, onClick = { addScene(ctx, scene.copy(id = com.velveria.live.data.newId(), name = scene.name + " (salinan)", elements = scene.elements.map { e -> e.copy(id = com.velveria.live.data.newId()) })); menu = false })
                    // The exported text is what the paste icon on this screen reads back through
                    // importScene.
                    DropdownMenuItem(text = { Text("Salin JSON") }, onClick = { val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cm.setPrimaryClip(ClipData.newPlainText("scene", app.store.exportScene(scene))); toast(ctx, "JSON scene disalin"); menu = false })
                    DropdownMenuItem(text = { Text("Simpan ke cloud") }, onClick = {
                        menu = false
                        // Unggah scene ini sebagai preset cloud milik akun.
                        scope.launch {
                            // Checks the login before any network call, so a logged-out user gets
                            // only the toast.
                            if (!app.account.loggedIn) { toast(ctx, "Login dulu di menu Profil"); return@launch }
                            // Uploads under the scene's own id and toasts the outcome.
                            saveSceneToCloud(scene, ctx)
                        }
                    })
                    // Deletes at once, with no confirmation.
                    DropdownMenuItem(text = { Text("Hapus", color = coral) }, onClick = { app.store.deleteScene(scene.id); menu = false })
                }}
            }
        }
    }
}

/**
 * Shared short toast used throughout this file for import, export and cloud results.
 */
fun toast(ctx: android.content.Context, msg: String) =
    android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT).show()

/** Saves [sc], unless it would be a new scene past the package's quota; that is refused in a toast. */
private fun addScene(ctx: Context, sc: Scene): Boolean {
    val n = app.store.value.scenes.count { it.id != sc.id } + 1
    if (n > app.account.limit("maxScenes", Int.MAX_VALUE)) { toast(ctx, beyondQuota("maxScenes", n)); return false }
    app.store.saveScene(sc)
    return true
}

// Dialog: preset milik akun (cloud) atau marketplace admin. Bisa dihapus (milik sendiri).
@Composable
fun CloudDialog(marketplace: Boolean, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means still loading. A failure sets an empty list so the loading hint gives way to the
    // error.
    val itemsState = remember { mutableStateOf<List<com.velveria.live.data.AccountRepo.CloudItem>?>(null) }
    var items by itemsState
    var err by remember { mutableStateOf("") }
    // Keyed on the mode, so the fetch runs again only if the mode changes. Because closing removes
    // the dialog, each opening fetches again.
    LaunchedEffect(marketplace) {
        runCatching { if (marketplace) app.account.marketplace() else app.account.cloudPresets() }
            .onSuccess { items = it }.onFailure { err = it.message ?: "Gagal memuat"; items = emptyList() }
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Tutup") } },
        title = { Text(if (marketplace) "Marketplace" else "Preset di cloud", fontWeight = FontWeight.Black) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first matching hint wins, in this order: no backend, not logged in (cloud
                // mode only), loading, error, then empty list.
                if (!app.account.backendOn) Hint("Isi Server Velveria dulu di Alat › Server.")
                else if (!marketplace && !app.account.loggedIn) Hint("Login dulu di menu Profil.")
                else if (items == null) Hint("Memuat…")
                else if (err.isNotBlank()) Hint(err)
                else if (items!!.isEmpty()) Hint(if (marketplace) "Belum ada template dari admin." else "Cloud masih kosong. Tekan ⋮ › Simpan ke cloud pada sebuah scene.")
                // The rows draw whatever list is loaded, whichever hint shows above. After an
                // error the list is empty, so no rows appear.
                items?.forEach { item ->
                    Row(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(10.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(item.name, fontWeight = FontWeight.Bold)
                            if (item.description.isNotBlank()) Hint(item.description)
                        }
                        Text("Impor", color = accent, modifier = Modifier.clickable {
                            // Imports the stored JSON but renames the scene to the preset's listed
                            // name before saving.
                            val sc = app.store.importScene(item.data)
                            if (sc != null) { if (addScene(ctx, sc.copy(name = item.name))) toast(ctx, "\"${item.name}\" diimpor") }
                            else toast(ctx, "Data scene rusak")
                        }.padding(6.dp))
                        // Deleting is offered only for the account's own presets, not for
                        // marketplace items.
                        if (!marketplace) Text("Hapus", color = coral, modifier = Modifier.clickable {
                            scope.launch { deleteCloudItem(item, itemsState) }
                        }.padding(6.dp))
                    }
                }
            }
        },
        containerColor = ink,
    )
}
