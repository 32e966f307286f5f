package com.velveria.live.overlay

import com.velveria.live.data.ElementKind
import com.velveria.live.data.Scene

/** GPU'da çizilen en fazla marquee sayısı. */
const val MAX_GPU_MARQUEES = 3

/** Şerit satır yüksekliği (px). */
private const val STRIP_ROW_PX = 4000f

/** Sahnedeki ilk görünür SCREEN elementinin indeksi; yoksa -1. */
fun Scene.screenIndex(): Int {
    elements.forEachIndexed { i, el ->
        if (el.kind == ElementKind.SCREEN && el.visible) return i
    }
    return -1
}

/* SKELETON (to be replaced) */
enum class Layer { ALL, BELOW, ABOVE }

/* SKELETON (to be replaced) */
class MarqueeSpec

/* SKELETON (to be replaced) */
class SceneRenderer {
    fun render(canvas: android.graphics.Canvas, width: Int, height: Int, input: RenderInput) {}
}
