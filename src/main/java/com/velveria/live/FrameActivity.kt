package com.velveria.live

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.graphics.withTranslation
import com.velveria.live.overlay.Layer
import com.velveria.live.overlay.RenderInput
import com.velveria.live.overlay.SceneRenderer

/** The active scene drawn at its own shape, letterboxed, in a window of its own ("⛶ Frame"); back closes it. */
class FrameActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameView(this))
    }
}

/** Draws every layer of the active scene with the live stats, history and shows, and asks for the next frame. */
private class FrameView(context: Context) : View(context) {
    private val renderer = SceneRenderer()

    override fun onDraw(canvas: Canvas) {
        val scene = app.store.activeScene
        if (scene != null) {
            // The largest rect of the scene's aspect, centred in the window.
            val w = minOf(width.toFloat(), height * scene.aspect); val h = w / scene.aspect
            canvas.withTranslation((width - w) / 2, (height - h) / 2) { renderer.render(this, w.toInt(), h.toInt(), RenderInput(
                scene = scene,
                stats = app.hub.stats.value,
                history = app.hub.history.value,
                shows = app.engine.shows.value,
                editor = false,
                layer = Layer.ALL,
            )) }
        }
        postInvalidateOnAnimation()
    }
}
