/*
 * A view that draws only the active scene's ABOVE layer through SceneRenderer each time it is
 * invalidated, feeding it the engine's current stats, history and shows.
 */
package com.velveria.live.overlay

import android.content.Context
import android.graphics.Canvas
import android.view.View

import com.velveria.live.app

internal class SceneCanvasView(
    context: Context,
    private val renderer: SceneRenderer,
) : View(context) {
    override fun onDraw(canvas: Canvas) {
        val engine = app.engine
        // With no active scene, or with the overlay hidden by the engine, nothing is drawn and the
        // view stays empty.
        val scene = app.store.activeScene ?: return
        val status = engine.status.value
        if (status.overlayHidden) return
        // Only the ABOVE layer is drawn here; the hidden case has already returned.
        renderer.render(
            canvas,
            width,
            height,
            RenderInput(
                scene = scene,
                stats = engine.hub.stats.value,
                history = engine.hub.history.value,
                shows = engine.shows.value,
                editor = false,
                layer = Layer.ABOVE,
            ),
        )
    }
}
