package com.velveria.live.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import com.velveria.live.app
import com.velveria.live.data.Scene
import com.velveria.live.engine.LivePhase
import com.velveria.live.overlay.RenderInput
import com.velveria.live.overlay.SceneRenderer

/**
 * The scene drawn at its aspect with the live data; outside a live every dynamic element shows so
 * the scene can be judged. Redrawn every frame while shown.
 */
@Composable
fun ScenePreview(scene: Scene, modifier: Modifier) {
    val renderer = remember { SceneRenderer() }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) withInfiniteAnimationFrameMillis { now = System.currentTimeMillis() } }
    Canvas(modifier.aspectRatio(scene.aspect)) {
        val engine = app.engine
        val input = RenderInput(scene, engine.hub.stats.value, engine.hub.history.value, engine.shows.value,
            editor = engine.status.value.phase == LivePhase.IDLE, now = now, transparentBg = false)
        drawIntoCanvas { renderer.render(it.nativeCanvas, size.width.toInt(), size.height.toInt(), input) }
    }
}
