/*
 * The event feed, full screen: every event of the session, newest first, with a big-text mode for
 * reading from a distance. The screen stays on while it is open.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.velveria.live.app

@Composable
fun FeedScreen(onBack: () -> Unit) {
    val items by app.hub.history.collectAsState()
    val big = remember { mutableStateOf(false) }
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposer(view)
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 16.dp)) {
        ScreenHeader("Feed", "${items.size} event") {
            Pill("Teks besar", big.value) { big.value = !big.value }
            GhostButton("‹ Kembali", Modifier.padding(start = 8.dp), onBack)
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Events carry no id: time and identity together tell apart even two events of one
            // millisecond.
            items(
                items.size,
                key = FeedItemKey({ "${it.time}:${System.identityHashCode(it)}" }, items),
                contentType = FeedItemContentType(FeedItemNoContentType, items),
            ) { FeedItemContent(items, big).invoke(this, it) }
        }
    }
}
