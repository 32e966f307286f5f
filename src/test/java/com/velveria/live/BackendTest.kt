package com.velveria.live

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.events.http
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

    @Test fun liveHoursCountDownByTheHeartbeat() = runBlocking {
        signUp()
        backend.be.accounts.getValue("budi").apply { active = true; packageCode = "PRO_JAM"; hoursMs = 5_400_000 }
        assertTrue(app.account.refresh()!!.usesHours)
        app.account.heartbeat(true, listOf("YouTube"), "Live")
        Thread.sleep(20)
        app.account.heartbeat(false, emptyList(), "Live")
        assertTrue(app.account.account.value!!.hoursMs in 1 until 5_400_000)
    }

    @Test fun webhookDonationReachesHub() {
        signUp()
        val channel = runBlocking { app.account.donationStatus() }.first
        app.engine.connect(Platform.DONATION)
        val hook = app.account.webhookUrl("saweria", channel)
        val body = """{"name":"Rina","message":"semangat","amount":10000}""".toRequestBody("application/json".toMediaType())
        // Posted again until the connector's socket has joined the channel.
        assertTrue(until {
            http.newCall(Request.Builder().url(hook).post(body).build()).execute().close()
            app.hub.history.value.any { it.type == EventType.DONATION && it.nickname == "Rina" && it.coins == 10_000L && it.gift == "saweria" }
        })
    }
}
