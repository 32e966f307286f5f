/*
 * Renders a row of two equal-width buttons, each of which creates a new scene, saves it through
 * the store and opens it in the editor by switching the activity's route. The landscape button
 * builds a scene flagged landscape, while the portrait one starts from Scene.portraitStarter.
 */
package com.velveria.live.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velveria.live.MainActivity
import com.velveria.live.Route
import com.velveria.live.app
import com.velveria.live.data.AppState
import com.velveria.live.data.Scene

@Composable
internal fun LazyItemScope.SceneActionsItem(state: State<AppState>, activity: MainActivity) {
    Row(
        Modifier.padding(bottom = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The default name counts the scenes at click time, so with 3 scenes it becomes "Scene 4".
        ActionButton(
            "+ Landscape",
            Modifier.weight(1f),
            onClick = {
                val s = Scene(name = "Scene ${state.value.scenes.size + 1}", landscape = true)
                app.store.saveScene(s)
                activity.route = Route.Editor(s.id)
            },
        )
        // The scene is saved before the route changes, so the store already holds it when the
        // editor receives only its id.
        ActionButton(
            "+ Portrait",
            Modifier.weight(1f),
            onClick = {
                val s = Scene.portraitStarter("Portrait ${state.value.scenes.size + 1}")
                app.store.saveScene(s)
                activity.route = Route.Editor(s.id)
            },
        )
    }
}
