/*
 * Tests the Sumber tab: the TikTok connector's saved target, its status and the package lock on
 * it, plus the donation webhook address. @Before registers an unpaid account and opens the tab.
 * The tests then read the engine's TikTok connector and the store, and drive the backend directly.
 * Paid state is set on the backend account and pulled in with account.refresh before the UI is
 * checked again.
 */
package com.velveria.live.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velveria.live.BackendRule
import com.velveria.live.pay
import com.velveria.live.MainActivity
import com.velveria.live.app
import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.events.ConnState
import com.velveria.live.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SourcesScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Signed in through the stand-in, on the Sumber tab.
    @Before fun signInAndOpen() {
        runBlocking { app.account.register("budi", "budi@contoh.id", "6281234567890", "budi.live", "rahasia1", "rahasia1") }
        rule.waitForIdle()
        rule.onNodeWithText("Sumber").performClick()
    }

    // The TikTok header above the tab shows the same action: [1] is the TikTok card's.
    private fun tapCard(label: String) {
        rule.waitForIdle()
        // waitForIdle comes first so both matching nodes exist before index 1 is taken.
        rule.onAllNodesWithText(label)[1].performScrollTo().performClick()
    }

    @Test fun tiktokTargetSavedConnectDrivesStatusAndLockPins() {
        val tt = app.engine.connectors.getValue(Platform.TIKTOK)
        // The target keeps the @ exactly as typed.
        rule.onNodeWithText("Username TikTok").performTextReplacement("@sari.live")
        tapCard("Hubungkan")
        assertEquals("@sari.live", app.store.connection(Platform.TIKTOK).target)
        // On an unpaid account the connector ends in ERROR with the message "Paket tidak aktif".
        assertTrue(until { tt.status.value.state == ConnState.ERROR })
        assertEquals("Paket tidak aktif", tt.status.value.message)
        // Only a test marks an account paid. Starter locks the TikTok target to the account's id.
        backend.be.accounts.getValue("budi").apply { active = true; packageCode = "STARTER" }
        runBlocking { app.account.refresh() }
        rule.waitForIdle()
        // Once locked, the username field is gone and the account's own TikTok id is shown
        // instead.
        rule.onNodeWithText("Username TikTok").assertDoesNotExist()
        rule.onAllNodesWithText("@budi.live · 🔒 dikunci paket").assertCountEquals(2) // header and card
        // Ulangi makes the connector try again under the new package.
        tapCard("Ulangi")
        val chat = """[{"type":"WebcastChatMessage","data":{"comment":"halo","user":{"uniqueId":"rina"}}}]"""
        // The chat feed is retried until feedTikTok returns a positive number.
        assertTrue(until { backend.be.feedTikTok("budi.live", chat) > 0 })
        assertTrue(until { app.hub.history.value.any { it.type == EventType.CHAT && it.comment == "halo" } })
        // With the chat received, the connector's status is ON.
        assertEquals(ConnState.ON, tt.status.value.state)
        tapCard("Putuskan")
        // Disconnecting sets the status to OFF without waiting.
        assertEquals(ConnState.OFF, tt.status.value.state)
    }

    @Test fun donationWebhookShownAndReset() {
        backend.pay()
        // The first value of donationStatus is the channel used in the webhook address.
        val channel = runBlocking { app.account.donationStatus() }.first
        val hook = app.account.webhookUrl("saweria", channel)
        // Waits until the saweria webhook address for that channel is shown.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(hook).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ganti alamat").performScrollTo().performClick()
        var fresh = channel
        // After Ganti alamat, the channel is polled until it differs from the old one; fresh holds
        // the new value.
        assertTrue(until { fresh = runBlocking { app.account.donationStatus() }.first; fresh != channel })
        // The screen then shows the address built from the new channel.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(app.account.webhookUrl("saweria", fresh)).fetchSemanticsNodes().isNotEmpty() }
    }
}
