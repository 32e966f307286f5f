/*
 * Tests the chat-driven song request feature against the BackendRule server. setUp makes every
 * MediaPlayer report a 60 s track and records each player created. It also adds a Song Request
 * element to the active scene, so the engine forwards chat to SongRequest. Tests push chat lines
 * through the hub and then poll SongRequest.state until the expected queue, current song, lyrics
 * or players appear. The last test calls parseLrc and currentLine directly, without chat or the
 * backend.
 */
package com.velveria.live.songs

import android.os.Looper
import com.velveria.live.BackendRule
import com.velveria.live.app
import com.velveria.live.data.Element
import com.velveria.live.data.ElementKind
import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.events.LiveEvent
import com.velveria.live.until
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SongRequestTest {
    @get:Rule val backend = BackendRule()
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before fun setUp() {
        // Robolectric's player plays nothing: every stream counts as a 60 s track; each player made is kept.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        val scene = app.store.activeScene!!
        // The element is appended to the active scene's existing elements, so the rest of that
        // scene is kept.
        app.store.saveScene(scene.copy(elements = scene.elements + Element(kind = ElementKind.SONG_REQUEST)))
        main.idle() // the engine starts listening to the hub
    }

    // SongRequest is an object: its queue and player would outlive the test.
    @After fun tearDown() = SongRequest.stop()

    /** A chat line as a connector hands it to the hub; the engine forwards it while the scene has a Song Request. */
    private fun chat(user: String, text: String) {
        app.hub.emit(LiveEvent(EventType.CHAT, Platform.TEST, user, comment = text))
        // Idling after each emit lets the engine pass the line on before the test reads the state.
        main.idle()
    }

    /**
     * Each retry idles the main looper first, since state changes posted there only take effect
     * while it runs; until decides how long to keep retrying.
     */
    private fun wait(cond: (SongState) -> Boolean) = assertTrue(until { main.idle(); cond(SongRequest.state.value) })

    @Test fun playQueuesTheHitAndPlaysItsBestStreamWithLyricsFollowingThePosition() {
        chat("sari", "!play Senja")
        // The album is over 10 minutes, so the next hit is taken; " - Topic" is not part of the artist.
        wait { it.now == Song("Hujan di Kota", "Sore Senja", "${backend.be.url}/standin/music/hujan", 211, "sari") }
        wait { players.singleOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        // The player is given the 128 file URL, not the song URL checked above.
        assertEquals(DataSource.toDataSource("${backend.be.url}/files/music/hujan-128.wav"), players.single().dataSource)
        wait { it.lyrics.map { l -> l.text } == listOf("Hujan", "di", "Kota") }
        // Advancing the looper 1.5 s moves the playback position far enough that the second lyric
        // line, index 1, becomes current.
        main.idleFor(Duration.ofMillis(1500))
        wait { SongRequest.currentLine(it) == 1 }
    }

    @Test fun viewerOverTheLimitIsRefusedAndSkipPlaysTheNext() {
        chat("sari", "!play pelangi")
        wait { players.size == 1 }
        chat("sari", "!play bintang")
        wait { it.queue.size == 1 }
        chat("sari", "!play hujan")
        wait { it.queue.size == 2 }
        chat("sari", "!play senja")
        // The fourth request is refused once the user already has two songs queued; the song now
        // playing does not count toward the two.
        assertEquals("@sari maks. 2 lagu di antrian", SongRequest.state.value.message)
        assertEquals(2, SongRequest.state.value.queue.size)
        chat("budi", "!skip")
        // After skip, the first queued song plays, the remaining ones keep their order, and a
        // second player is created for the new song.
        wait { it.now?.title == "Bintang Kecil" && it.queue.map { s -> s.title } == listOf("Hujan di Kota") && players.size == 2 }
    }

    @Test fun requestAndSkipWhileTheFirstStreamResolvesLeaveOnePlayerForTheCurrentSong() {
        chat("sari", "!play pelangi")
        // Pelangi's stream is resolved and its player waits for the main thread, which the test holds.
        assertTrue(until { SongRequest.state.value.now?.title == "Pelangi Pagi" })
        // request is called directly and joined, so the queue changes while the main thread is
        // still held.
        runBlocking { SongRequest.request("bintang", "budi").join() }
        assertEquals(listOf("Bintang Kecil"), SongRequest.state.value.queue.map { it.title })
        SongRequest.handleChat(LiveEvent(EventType.CHAT, Platform.TEST, "budi", comment = "!skip"))
        assertTrue(until { SongRequest.state.value.now?.title == "Bintang Kecil" })
        // Exactly one player may exist, so the held start for the skipped song must not create a
        // player of its own.
        wait { players.size == 1 && players[0].state == ShadowMediaPlayer.State.STARTED }
        // The extra sleep and idle give any late player a chance to appear before the data source
        // is checked.
        Thread.sleep(300); main.idle()
        assertEquals(DataSource.toDataSource("${backend.be.url}/files/music/bintang-128.wav"), players.single().dataSource)
    }

    @Test fun lrcParsesIntoTimedLinesAndTheLineFollowsPositionAndOffset() {
        val lines = SongRequest.parseLrc("[ar:Nada Riang]\n[00:01.50] Satu\ntanpa waktu\n[01:02]Dua\n")
        // Tag lines and lines without a timestamp are dropped. [00:01.50] gives 1500 ms and
        // [01:02] gives 62000 ms.
        assertEquals(listOf(LyricLine(1500, "Satu"), LyricLine(62_000, "Dua")), lines)
        val s = SongState(now = Song("Pelangi", "", "", 0), lyrics = lines)
        assertEquals(listOf(-1, 0, 0, 1), listOf(0L, 1500L, 61_999L, 62_000L).map { SongRequest.currentLine(s.copy(positionMs = it)) })
        SongRequest.offsets["Pelangi"] = 500
        assertEquals(1, SongRequest.currentLine(s.copy(positionMs = 61_500)))
        // offsets is shared state in the object, so it is cleared for later tests.
        SongRequest.offsets.clear()
    }
}
