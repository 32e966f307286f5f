package com.velveria.live

import com.velveria.live.data.AccountRepo
import com.velveria.live.data.AppState
import com.velveria.live.data.Destination
import com.velveria.live.data.Element
import com.velveria.live.data.ElementKind
import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.data.SERVER_LOCKED
import com.velveria.live.data.Scene
import com.velveria.live.data.Store
import com.velveria.live.data.Trigger
import com.velveria.live.engine.Conditions
import com.velveria.live.engine.matches
import com.velveria.live.engine.outranks
import com.velveria.live.events.EventHub
import com.velveria.live.events.LiveEvent
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the joined parts rest on: stored state, scoring, templates, conditions, triggers, destinations, forms. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun gift(user: String, coins: Long, count: Int, platform: Platform = Platform.TIKTOK) =
        LiveEvent(EventType.GIFT, platform, user, user.uppercase(), gift = "Rose", count = count, coins = coins)

    @Test fun storeLoadMigratesAndLocksTheServer() {
        val old = AppState(
            scenes = listOf(Scene(name = "S", elements = listOf(
                Element(kind = ElementKind.LIVE_TICKER, name = "Ticker Live", accentColor = 0xFFC6FF3DL)))),
            backendUrl = "https://other.example", backendToken = "foreign",
        )
        File(ctx.filesDir, "state.json").writeText(Json.encodeToString(old))
        val s = Store(ctx).value
        val el = s.scenes.single().elements.single()
        assertEquals(0xFFFF8A1FL, el.accentColor)
        assertEquals("Teks Berjalan", el.name)
        assertEquals(s.scenes.single().id, s.activeSceneId)
        assertEquals(SERVER_LOCKED, s.backendUrl)
        assertEquals("", s.backendToken)
    }

    @Test fun unreadableStateFileIsKeptAsideBeforeTheDefaultsAreSaved() {
        val broken = """{"scenes":[{"name":"Setengah"""
        File(ctx.filesDir, "state.json").writeText(broken)
        val store = Store(ctx)
        store.edit { it.copy(soundVolume = 11) }
        assertEquals(broken, File(ctx.filesDir, "state.json.bad").readText())
    }

    @Test fun switchAccountKeepsEachAccountsState() {
        val store = Store(ctx)
        store.switchAccount("a", "ta")
        store.edit { it.copy(soundVolume = 11) }
        store.switchAccount("b", "tb")
        store.edit { it.copy(soundVolume = 22) }
        store.switchAccount("a", "ta2")
        assertEquals(11, store.value.soundVolume)
        assertEquals("ta2", store.value.backendToken)
        store.switchAccount("b", "tb2")
        assertEquals(22, store.value.soundVolume)
    }

    @Test fun hubScoresByValueOrByCount() {
        val hub = EventHub()
        hub.emit(gift("ana", 5, 3))
        hub.emit(LiveEvent(EventType.DONATION, Platform.DONATION, "budi", coins = 25_000))
        hub.emit(gift("tes", 100, 1, Platform.TEST))
        hub.emit(LiveEvent(EventType.LIKE, Platform.TIKTOK, "ana", count = 7))
        val st = hub.stats.value
        assertEquals(listOf(250L, 15L), st.top(5).map { it.score })
        assertEquals(4L, st.gifts)
        assertEquals(7L, st.topLikes(1).single().score)
        val byCount = EventHub().apply { scoreByCount = { true } }
        byCount.emit(gift("ana", 5, 3))
        assertEquals(3L, byCount.stats.value.top(1).single().score)
    }

    @Test fun templatesConditionsAndTriggers() {
        val e = gift("ana", 5, 3).copy(comment = "halo")
        assertEquals("ANA ana Rose ×3 = 15 Rp5", e.fill("{username} {userid} {gift} ×{count} = {coins} {amount}", EventHub().stats.value))
        assertTrue(Conditions.eval("coins >= 5 && gift ~ ro", e))
        assertFalse(Conditions.eval("count > 3 || nickname == budi", e))
        assertTrue(Conditions.valid("total > 10 || comment ~ lol"))
        assertFalse(Conditions.valid("coins = 5"))
        val t = Trigger(enabled = true, events = setOf(EventType.GIFT), giftName = "rose", minCount = 3)
        assertTrue(t.matches(e))
        assertFalse(t.copy(minCount = 4).matches(e))
        assertFalse(t.copy(platform = Platform.YOUTUBE).matches(e))
        assertTrue(t.copy(platform = Platform.YOUTUBE).matches(e.copy(platform = Platform.TEST)))
        assertFalse(t.copy(followerOnly = true).matches(e))
        assertTrue(t.copy(followerOnly = true).matches(e, followed = true))
        assertFalse(t.copy(enabled = false).matches(e))
    }

    @Test fun outranksAndDestinations() {
        val chat = LiveEvent(EventType.CHAT, Platform.TIKTOK, "x", comment = "hi")
        assertTrue(outranks(gift("a", 1, 1), chat))
        assertFalse(outranks(chat, gift("a", 1, 1)))
        assertTrue(outranks(gift("a", 10, 2), gift("b", 5, 3)))
        assertFalse(outranks(gift("a", 5, 3), gift("b", 10, 2)))
        val yt = Destination(Platform.YOUTUBE, key = "abc")
        assertTrue(yt.ready)
        assertEquals("rtmp://a.rtmp.youtube.com/live2/abc", yt.copy(server = yt.server + "/").url)
        assertFalse(Destination(Platform.TIKTOK, server = "rtmp://x", key = "").ready)
        assertTrue(Destination(Platform.CUSTOM, server = "rtmp://x").ready)
        assertTrue(Destination(Platform.FACEBOOK, server = "", useAccount = true).ready)
    }

    @Test fun accountFormHelpers() {
        assertEquals("6281234567890", AccountRepo.normalizeWa("0812-3456-7890"))
        assertTrue(AccountRepo.validWa("+62 812 3456 7890"))
        assertFalse(AccountRepo.validWa("812345"))
        assertEquals("na.me_1", AccountRepo.cleanTikTok("@Na.Me_1 !"))
        assertFalse(AccountRepo.USERNAME.matches("ab"))
        assertTrue(AccountRepo.EMAIL.matches("a@b.co"))
    }
}
