package com.velveria.live.engine

import android.accessibilityservice.AccessibilityService
import android.graphics.RectF
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.velveria.live.BackendRule
import com.velveria.live.pay
import com.velveria.live.app
import com.velveria.live.data.Element
import com.velveria.live.data.ElementGroup
import com.velveria.live.data.ElementKind
import com.velveria.live.data.EventType
import com.velveria.live.data.InteractionStep
import com.velveria.live.data.Platform
import com.velveria.live.data.Reveal
import com.velveria.live.data.Scene
import com.velveria.live.data.StepKind
import com.velveria.live.data.Trigger
import com.velveria.live.events.LiveEvent
import com.velveria.live.interaction.InteractionService
import com.velveria.live.overlay.MediaHub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** Events reach app.engine through app.hub as the app joins them, and become shows, steps, clips. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
class LiveEngineTest {
    @get:Rule val backend = BackendRule()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private fun gift(user: String, coins: Long, count: Int = 1, avatar: String = "") =
        LiveEvent(EventType.GIFT, Platform.TIKTOK, user, gift = "Rose", count = count, coins = coins, avatar = avatar)

    private fun live(vararg elements: Element, groups: List<ElementGroup> = emptyList()) {
        val scene = Scene(name = "Uji", elements = elements.toList(), groups = groups)
        app.store.saveScene(scene)
        app.store.edit { it.copy(activeSceneId = scene.id) }
        looper.idle()   // the engine starts collecting events
    }

    private fun emit(e: LiveEvent) { app.hub.emit(e); looper.idle() }
    private val shows get() = app.engine.shows.value

    /** Runs the main looper along with real time (the engine's end times are wall-clock). */
    private fun waitFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(40); looper.idleFor(Duration.ofMillis(40)) }
    }

    @Test fun giftShowsForItsSecondsAndAHigherEventCutsABusyOne() {
        val el = Element(kind = ElementKind.TEXT, trigger = Trigger(true, events = setOf(EventType.GIFT, EventType.LIKE), showSeconds = 4))
        live(el)
        emit(gift("raka", 1))
        val first = shows.getValue(el.id)
        assertEquals(4000L, first.until - first.start)
        // The same gift from the same user joins the running show.
        emit(gift("raka", 1, count = 2))
        assertEquals(3, shows.getValue(el.id).event.count)
        // A bigger gift is held and cuts the running show to 2 s; a like does not displace it.
        emit(gift("budi", 99))
        emit(LiveEvent(EventType.LIKE, Platform.TIKTOK, "sinta", count = 5))
        assertEquals(first.start + 2000, shows.getValue(el.id).until)
        waitFor(4000) { shows[el.id]?.event?.user == "budi" }
        val next = shows.getValue(el.id)
        assertEquals("budi", next.event.user)
        assertEquals(4000L, next.until - next.start)
    }

    @Test fun groupRevealsItsElementsInOneShow() {
        val g = ElementGroup(trigger = Trigger(true, showSeconds = 3), reveal = Reveal.ONE_BY_ONE, stepMs = 300)
        val a = Element(kind = ElementKind.TEXT, groupId = g.id, trigger = Trigger(true))
        val b = Element(kind = ElementKind.TEXT, groupId = g.id)
        live(a, b, groups = listOf(g))
        emit(gift("raka", 1))
        val s = shows.getValue("g:${g.id}")
        assertEquals(2 * 300 + 3000L, s.until - s.start)
        // Members come in only through their group.
        assertNull(shows[a.id])
    }

    @Test fun stepsRunThroughInteractionServiceWhenConnected() {
        runBlocking { app.account.register("budi", "budi@contoh.id", "6281234567890", "budi.live", "rahasia1", "rahasia1") }
        backend.pay()
        val steps = listOf(InteractionStep(StepKind.TAP, 0.5f, 0.5f), InteractionStep(StepKind.WAIT, durationMs = 100),
            InteractionStep(StepKind.SWIPE, 0.25f, 0.8f, 0.25f, 0.2f, 300), InteractionStep(StepKind.BACK))
        val el = Element(kind = ElementKind.TEXT, trigger = Trigger(true, showSeconds = 1, steps = steps, repeatPerCount = true))
        live(el)
        val svc = Robolectric.setupService(InteractionService::class.java)
        val sh = shadowOf(svc)
        // Not yet enabled: nothing runs, nor later.
        emit(gift("raka", 1))
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        waitFor(1500) { shows.isEmpty() }
        emit(gift("budi", 1, count = 2))   // two rounds
        assertEquals(1, sh.gesturesDispatched.size)   // the swipe waits for the tap to complete
        fun complete() = sh.gesturesDispatched.last().let { it.callback().onCompleted(it.description()) }
        fun bounds(i: Int) = RectF().also { sh.gesturesDispatched[i].description().getStroke(0).path.computeBounds(it, true) }
        complete()
        looper.idleFor(Duration.ofMillis(99))
        assertEquals(1, sh.gesturesDispatched.size)   // WAIT 100 ms
        looper.idleFor(Duration.ofMillis(1))
        val swipe = sh.gesturesDispatched[1].description().getStroke(0)
        assertEquals(300L, swipe.duration)
        assertEquals(RectF(80f, 94f, 80f, 376f), bounds(1))   // 320 × 470 screen
        assertTrue(sh.globalActionsPerformed.isEmpty())
        complete()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), sh.globalActionsPerformed)
        assertEquals(RectF(160f, 235f, 160f, 235f), bounds(2))   // second round's tap
        complete(); looper.idleFor(Duration.ofMillis(100)); complete()
        assertEquals(2, sh.globalActionsPerformed.size)
        assertEquals(4, sh.gesturesDispatched.size)
    }

    @Test fun backgroundAudioThatFailsToOpenLeavesNoPlayerBehind() {
        val made = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, p -> made += p }
        live(Element(kind = ElementKind.AUDIO, imageUri = "file:///sdcard/hilang.mp3"))
        app.engine.beginSession()
        app.store.edit { it.copy(soundVolume = 50) }   // each store change tries it again
        looper.idle()
        assertEquals(2, made.size)
        assertTrue(made.all { it.state == ShadowMediaPlayer.State.END })
    }

    @Test fun warmedUpPhoneVoiceSpeaksTheFirstText() {
        app.store.edit { it.copy(overlay = it.overlay.copy(ttsNeural = false)) }
        app.engine.warmUpTts()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        app.engine.speak("Halo semua")
        assertEquals("Halo semua", tts.lastSpokenText)
    }

    @Test fun avatarElementWaitsForTheFace() {
        val el = Element(kind = ElementKind.AVATAR, trigger = Trigger(true))
        live(el)
        val face = "${backend.be.url}/api/tiktok/avatar/raka"
        emit(gift("raka", 1, avatar = face))
        assertNull(shows[el.id])
        emit(gift("budi", 1))   // held while the face loads
        waitFor(2000) { shows[el.id] != null }   // before the 2.5 s give-up
        assertEquals("raka", shows.getValue(el.id).event.user)
        assertNotNull(MediaHub.remoteImage(face))
    }

    @Test fun tiktokVideoTakesItsClipFromTheBackendList() {
        runBlocking { app.account.register("budi", "budi@contoh.id", "6281234567890", "budi.live", "rahasia1", "rahasia1") }
        val el = Element(kind = ElementKind.TIKTOK_VIDEO, trigger = Trigger(true))
        live(el)
        emit(gift("raka", 99))   // tier 99: 2 parts of at most 20 s
        waitFor(5000) { shows[el.id] != null }
        val s = shows.getValue(el.id)
        assertEquals("${backend.be.url}/files/video/raka-1.mp4", s.media)
        assertEquals(1, s.parts)   // the account has one video
        assertEquals(5000L, s.durationMs)   // the video's own 5 s
    }
}
