/*
 * Runs Robolectric Compose UI tests of MainActivity on a fixed 360×760 dp screen. Each test taps
 * Studio controls by their visible text. It then checks the app-wide objects the taps reach: the
 * event counters and history in `app.hub`, the phase of `app.engine`, and the stored sessions in
 * `app.store`. Finally it checks that the screen shows that same state.
 */
package com.velveria.live.ui

import android.Manifest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velveria.live.MainActivity
import com.velveria.live.app
import com.velveria.live.data.EventType
import com.velveria.live.data.LiveMode
import com.velveria.live.data.Platform
import com.velveria.live.engine.LivePhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StudioScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Signed in: the login gate lifts and the Studio tab shows.
    @Before fun signIn() {
        app.store.edit { it.copy(backendToken = "t") }
        rule.waitForIdle()
    }

    /**
     * The node is scrolled into view before the click because the Studio column can be taller than
     * the 760 dp screen. onNodeWithText fails here if no node, or more than one node, carries the
     * text.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun testPillReachesFeedAndCounters() {
        tap("Chat")
        assertEquals(1L, app.hub.stats.value.chats)
        // single() fails on zero events and also on two or more, so one tap must record exactly
        // one event.
        val ev = app.hub.history.value.single()
        // The route is set directly on the UI thread instead of being reached by navigation, so
        // only the feed screen itself is under test.
        rule.runOnUiThread { rule.activity.route = com.velveria.live.Route.Feed }
        rule.onNodeWithText("1 event").assertExists()
        rule.onNodeWithText(ev.comment).assertExists()
        rule.onNodeWithText("‹ Kembali").performClick()
        // The back control must clear the route to null, which returns to the Studio.
        assertNull(rule.activity.route)
    }

    @Test fun customEventIsEmittedAsTyped() {
        tap("Custom…")
        // "Gift" also appears outside the dialog, so the matcher keeps only nodes inside the
        // dialog.
        rule.onNode(hasText("Gift") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("User").performTextReplacement("budi")
        rule.onNodeWithText("Nama gift").performTextReplacement("Lion")
        rule.onNodeWithText("Jumlah").performTextReplacement("7")
        rule.onNodeWithText("Pancarkan").performClick()
        val ev = app.hub.history.value.single()
        // The fields are compared as one list, so a failure shows all five values together.
        assertEquals(listOf(EventType.GIFT, Platform.TEST, "budi", "Lion", 7), listOf(ev.type, ev.platform, ev.user, ev.gift, ev.count))
        assertEquals(7L, app.hub.stats.value.gifts)
        rule.onNodeWithText("Pancarkan").assertDoesNotExist()
    }

    @Test fun overlaySessionEndsInARecordShownAsLastLive() {
        // The overlay permission and both runtime permissions are granted on the shadows before
        // the session starts.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        app.store.edit { it.copy(mode = LiveMode.OVERLAY) }
        tap("▶ Mulai sesi")
        assertEquals(LivePhase.LIVE, app.engine.status.value.phase)
        rule.onNodeWithText("Sedang live").assertExists()
        tap("Like")
        tap("■ Akhiri sesi")
        assertEquals(LivePhase.IDLE, app.engine.status.value.phase)
        // Ending the session must store exactly one record, and the one Like tap must have counted
        // in it.
        val rec = app.store.value.sessions.single()
        assertTrue(rec.likes > 0)
        rule.onNodeWithText("LIVE TERAKHIR").performScrollTo()
        // A substring match is used because the line holds more text than the like count.
        rule.onNodeWithText("${rec.likes} like", substring = true).assertExists()
    }
}
