package com.velveria.live

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.events.ConnState
import com.velveria.live.events.http
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BackendTest {
    @get:Rule val backend = BackendRule()

    private fun signUp() = runBlocking {
        app.account.register("budi", "budi@contoh.id", "6281234567890", "budi.live", "rahasia1", "rahasia1")
    }

    @Test fun registerLoginRefresh() = runBlocking {
        signUp()
        app.account.logout()
        assertNull(app.account.account.value)
        app.account.login("budi@contoh.id", "rahasia1")
        val a = app.account.refresh()!!
        assertEquals("budi" to "budi@contoh.id", a.name to a.email)
        assertFalse(a.active)
        // A token the server does not know ends the session on this side too.
        app.store.edit { it.copy(backendToken = "asing") }
        assertTrue(runCatching { app.account.refresh() }.isFailure)
        assertFalse(app.account.loggedIn)
    }

    @Test fun orderStaysPending() = runBlocking {
        signUp()
        val (id, redirect) = app.account.order("PRO")
        assertTrue(redirect.startsWith(backend.be.url))
        assertEquals("pending", app.account.orderStatus(id))
        assertFalse(app.account.refresh()!!.active)
    }

    @Test fun presetSaveListDelete() = runBlocking {
        signUp()
        val scene = app.store.activeScene!!
        app.account.savePreset(scene.id, "Cadangan", app.store.exportScene(scene))
        val item = app.account.cloudPresets().single()
        assertEquals("Cadangan", item.name)
        assertEquals(scene.elements.size, app.store.importScene(item.data)!!.elements.size)
        app.account.deletePreset(item.id)
        assertTrue(app.account.cloudPresets().isEmpty())
    }

    @Test fun sfxDownloadCreatesItsFolder() = runBlocking {
        val (name, url) = app.account.sfxList().first()
        val f = app.account.downloadSfx(url, "$name.wav", File(app.filesDir, "sfx"))!!
        assertEquals("RIFF", f.readBytes().copyOf(4).decodeToString())
    }

    @Test fun tiktokRefusedWhileInactiveThenRelaysChat() {
        signUp()
        val tt = app.engine.connectors.getValue(Platform.TIKTOK)
        app.engine.connect(Platform.TIKTOK)
        assertTrue(until { tt.status.value.state == ConnState.ERROR })
        assertEquals("Paket tidak aktif", tt.status.value.message)
        // Only a test marks an account paid.
        backend.be.accounts.getValue("budi").apply { active = true; packageCode = "PRO" }
        app.engine.connect(Platform.TIKTOK)
        val chat = """[{"type":"WebcastChatMessage","data":{"comment":"halo","user":{"uniqueId":"sari"}}}]"""
        assertTrue(until { backend.be.feedTikTok("budi.live", chat) > 0 })
        assertTrue(until { app.hub.history.value.any { it.type == EventType.CHAT && it.comment == "halo" } })
        assertEquals(backend.be.url + "/api/tiktok/avatar/sari", app.hub.history.value.first().avatar)
        assertEquals(ConnState.ON, tt.status.value.state)
    }

    @Test fun webhookDonationReachesHub() {
        signUp()
        val channel = runBlocking { app.account.donationStatus() }.first
        app.engine.connect(Platform.DONATION)
        val hook = app.account.webhookUrl("saweria", channel)
        val body = """{"name":"Rina","message":"semangat","amount":10000}""".toRequestBody("application/json".toMediaType())
        assertTrue(until { http.newCall(Request.Builder().url(hook).post(body).build()).execute().use { it.body!!.string() } == """{"relayed":1}""" })
        assertTrue(until { app.hub.history.value.any { it.type == EventType.DONATION && it.nickname == "Rina" && it.coins == 10_000L && it.gift == "saweria" } })
    }
}
