/*
 * Renders scenes into 320x180 bitmaps with SceneRenderer, feeding it the stats, history and shows
 * held by app.hub and app.engine. It then compares pixels inside each element's rectangle against
 * a blank bitmap or an earlier render. Events emitted on the hub change those inputs between
 * renders, so each test reads what an element shows before and after. The tests cover text,
 * counters and the leaderboard, trigger timing through now, the BELOW and ABOVE layers around a
 * SCREEN element, retrying a video that fails to open, and clipping to the scene's height.
 */
package com.velveria.live.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.velveria.live.app
import com.velveria.live.data.Element
import com.velveria.live.data.ElementKind
import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.data.Scene
import com.velveria.live.data.Trigger
import com.velveria.live.events.LiveEvent
import com.velveria.live.until
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SceneRendererTest {
    /**
     * A new ARGB_8888 bitmap is fully transparent, so getPixel is 0 everywhere and any drawn pixel
     * counts as a difference.
     */
    private val blank = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)

    /**
     * Every element is 0.3 by 0.25 of the scene with a transparent background, so only its content
     * marks pixels. At 320x180 that is a 96 by 45 pixel box.
     */
    private fun el(kind: ElementKind, x: Float, y: Float, text: String = "", trigger: Trigger = Trigger()) =
        Element(kind = kind, x = x, y = y, w = 0.3f, h = 0.25f, text = text, textSize = 0.12f, bgColor = 0L, trigger = trigger)

    /** The scene drawn as the app draws it, from app.hub and app.engine; a preview's canvas may be taller than the scene. */
    private fun draw(scene: Scene, layer: Layer = Layer.ALL, now: Long = System.currentTimeMillis(), canvasH: Int = 180): Bitmap {
        val b = Bitmap.createBitmap(320, canvasH, Bitmap.Config.ARGB_8888)
        // The scene size stays 320x180 while the bitmap may be taller, which is how the clipping
        // test checks that nothing lands below row 180.
        SceneRenderer().render(Canvas(b), 320, 180, RenderInput(scene, app.hub.stats.value, app.hub.history.value,
            app.engine.shows.value, editor = false, now = now, layer = layer))
        return b
    }

    /** Whether a and b differ anywhere inside the element's rect. */
    private fun differ(a: Bitmap, b: Bitmap, e: Element): Boolean {
        // Fractions are scaled to pixels and truncated. For x = 0.02 and w = 0.3, columns run from
        // 6 up to but not including 102.
        for (x in (e.x * 320).toInt() until ((e.x + e.w) * 320).toInt())
            for (y in (e.y * 180).toInt() until ((e.y + e.h) * 180).toInt())
                if (a.getPixel(x, y) != b.getPixel(x, y)) return true
        return false
    }

    @Test fun textCounterAndLeaderboardShowTheirValues() {
        val text = el(ElementKind.TEXT, 0.02f, 0.05f, "Halo")
        val counter = el(ElementKind.COUNTER, 0.35f, 0.05f, "Like")
        val board = el(ElementKind.LEADERBOARD, 0.02f, 0.5f).copy(w = 0.9f, h = 0.45f, maxItems = 3)
        val scene = Scene(name = "Uji", elements = listOf(text, counter, board))
        val before = draw(scene)
        app.hub.emit(LiveEvent(EventType.LIKE, Platform.TIKTOK, "sinta", count = 7))
        app.hub.emit(LiveEvent(EventType.GIFT, Platform.TIKTOK, "raka", gift = "Rose", count = 2, coins = 5))
        val after = draw(scene)
        assertTrue(differ(blank, after, text))
        // The counter is compared with the earlier render, so the check is that the like changed
        // what it shows.
        assertTrue(differ(before, after, counter))
        // With no gifter yet the board is empty; after the gift it lists the gifter.
        assertFalse(differ(blank, before, board))
        assertTrue(differ(blank, after, board))
    }

    @Test fun triggeredTextShowsOnlyWhileItsShowIsActive() {
        val notif = el(ElementKind.DYNAMIC_TEXT, 0.1f, 0.3f, "{username} kirim {gift}",
            Trigger(enabled = true, events = setOf(EventType.GIFT), showSeconds = 5))
        val scene = Scene(name = "Notif", elements = listOf(notif))
        app.store.saveScene(scene)
        app.store.edit { it.copy(activeSceneId = scene.id) }
        shadowOf(Looper.getMainLooper()).idle()   // the engine starts collecting events
        assertFalse(differ(blank, draw(scene), notif))
        app.hub.emit(LiveEvent(EventType.GIFT, Platform.TIKTOK, "raka", gift = "Rose", coins = 1))
        shadowOf(Looper.getMainLooper()).idle()
        val show = app.engine.shows.value[notif.id]
        assertNotNull(show)
        // now is set one second after the show's start, and below one second after its until, so
        // the result does not depend on the wall clock.
        assertTrue(differ(blank, draw(scene, now = show!!.start + 1000), notif))
        assertFalse(differ(blank, draw(scene, now = show.until + 1000), notif))
    }

    @Test fun layersSplitAroundTheScreen() {
        val below = el(ElementKind.TEXT, 0.02f, 0.1f, "A")
        val screen = el(ElementKind.SCREEN, 0.35f, 0.1f)
        val above = el(ElementKind.TEXT, 0.68f, 0.1f, "B")
        val scene = Scene(name = "Lapis", elements = listOf(below, screen, above))
        // BELOW must draw the elements listed before the screen and ABOVE those after it, and
        // neither may draw the screen itself.
        val under = draw(scene, Layer.BELOW)
        val over = draw(scene, Layer.ABOVE)
        assertTrue(differ(blank, under, below)); assertFalse(differ(blank, under, above))
        assertTrue(differ(blank, over, above)); assertFalse(differ(blank, over, below))
        assertFalse(differ(blank, under, screen) || differ(blank, over, screen))
    }

    @Test fun videoThatFailsToOpenIsTriedAgain() {
        val made = mutableListOf<ShadowMediaPlayer>()
        // The listener records every MediaPlayer created, so a second one proves a new attempt to
        // open the file.
        ShadowMediaPlayer.setCreateListener { _, p -> made += p }
        val scene = Scene(name = "Video", elements = listOf(el(ElementKind.VIDEO, 0.1f, 0.1f).copy(imageUri = "file:///sdcard/klip.mp4")))
        draw(scene)
        // Its player cannot open the file: the source is released, and a later frame opens it again.
        assertTrue(until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); draw(scene); made.size == 2 })
        // The first player must reach END, meaning it was released rather than left open.
        assertEquals(ShadowMediaPlayer.State.END, made[0].state)
    }

    @Test fun drawsOnlyInsideTheSceneAndNoRawTokenBeforeAnEvent() {
        val low = el(ElementKind.TEXT, 0.1f, 0.9f, "Halo").copy(bgColor = 0xFFFF0000)   // runs past the scene's bottom
        val name = el(ElementKind.USERNAME, 0.02f, 0.05f)
        val combo = el(ElementKind.COMBO, 0.5f, 0.05f)
        val scene = Scene(name = "Batas", elements = listOf(low, name, combo))
        // The canvas is 360 rows tall, twice the scene, so rows 180 to 359 must stay transparent.
        val before = draw(scene, canvasH = 360)
        // Pixel (40, 175) lies inside the red background of the low element, so it proves that
        // element is still drawn up to the scene's bottom edge.
        assertNotEquals(0, before.getPixel(40, 175))
        for (x in 0 until 320) for (y in 180 until 360) assertEquals(0, before.getPixel(x, y))
        // "{username}" and "{gift} ×{count}" wait for their event; a like names its user but is no gift.
        assertFalse(differ(blank, before, name) || differ(blank, before, combo))
        app.hub.emit(LiveEvent(EventType.LIKE, Platform.TIKTOK, "sinta", count = 7))
        val after = draw(scene)
        // After the like, the username element shows a name while the combo stays empty.
        assertTrue(differ(blank, after, name)); assertFalse(differ(blank, after, combo))
    }
}
