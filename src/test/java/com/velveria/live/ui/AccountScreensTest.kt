/*
 * Drives MainActivity's Compose UI under Robolectric against the backend held by BackendRule: it
 * signs up through the login form, then checks the Profil and Scene tabs. Every test starts with
 * signUp, which returns only once the store holds a backend token, so each later step runs signed
 * in. The results are read from three places: the semantics tree, the app store, and the backend's
 * own account records. A UI action counts as done only when it shows up in one of these.
 */
package com.velveria.live.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.velveria.live.BackendRule
import com.velveria.live.MainActivity
import com.velveria.live.app
import com.velveria.live.pay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

/** From the start against the backend stand-in: sign up on the login screen, then the Profil and Scene tabs. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AccountScreensTest {
    /**
     * Order 0 sets up the backend before the order 1 rule launches MainActivity.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 seconds until at least one node contains t as a substring. If none
     * appears, waitUntil throws instead of returning false.
     */
    private fun waitText(t: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Opens the sign-up form, types the six fields in order and submits. It then blocks until the
     * store's backend token is non-blank, which is the signed-in state the tests rely on.
     */
    private fun signUp() {
        // performScrollTo comes before each click or input because the form can reach below the
        // visible area.
        rule.onNodeWithText("Belum punya akun? Daftar").performScrollTo().performClick()
        listOf("Username" to "rani", "Email" to "rani@contoh.id", "Nomor WhatsApp" to "081234567890",
            "ID TikTok" to "rani.main", "Password" to "rahasia1", "Konfirmasi password" to "rahasia1")
            .forEach { (field, v) -> rule.onNodeWithText(field).performScrollTo().performTextInput(v) }
        rule.onNodeWithText("Daftar").performScrollTo().performClick()
        rule.waitUntil(10_000) { app.store.value.backendToken.isNotBlank() }
        // The number is sent normalised.
        assertEquals("6281234567890", backend.be.accounts.getValue("rani").whatsapp)
    }

    @Test fun profilShowsTheAccountAndAnOrderStaysPending() {
        signUp()
        rule.onNodeWithText("Profil").performClick()
        waitText("TANPA PAKET")
        waitText("Beli Pro")
        rule.onNodeWithText("Beli Pro").performScrollTo().performClick()
        waitText("PEMBAYARAN BERJALAN")
        // Buying opens an activity whose data URI starts with the backend URL. Reading
        // nextStartedActivity also removes it from the shadow's queue.
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.startsWith(backend.be.url))
        rule.onNodeWithText("Cek status pembayaran").performScrollTo().performClick()
        // The status check finds the order unpaid, so the backend account still has no
        // packageCode.
        waitText("Belum lunas")
        assertTrue(backend.be.accounts.getValue("rani").packageCode == null)
    }

    @Test fun duplicatePastTheSceneQuotaIsRefused() {
        signUp()
        // Sign-up leaves one active scene, and its name is used to find that scene's card.
        val name = app.store.activeScene!!.name
        rule.onNodeWithText("Scene").performClick()
        // The card's last control is its ⋮ menu.
        rule.onNode(hasText(name) and hasClickAction()).onChildren().onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Duplikat").performSemanticsAction(SemanticsActions.OnClick)
        // With the quota at one scene, the duplicate would be the second: the toast names scene 2
        // and the store keeps a single scene.
        assertEquals("Paket tidak termasuk scene ke-2", ShadowToast.getTextOfLatestToast())
        assertEquals(1, app.store.value.scenes.size)
    }

    @Test fun cloudPresetImportedIntoTheSceneTab() {
        signUp()
        // The account gets the STARTER package through the backend before the preset is saved.
        backend.pay("rani", "STARTER")
        val scene = app.store.activeScene!!
        // The preset Cadangan is saved through the account API rather than the screen, so the UI
        // only has to list it and import it.
        runBlocking { app.account.savePreset(scene.id, "Cadangan", app.store.exportScene(scene)) }
        rule.onNodeWithText("Scene").performClick()
        // The header's icons and the dialog's rows take no injected touch here: run their click actions.
        rule.onNodeWithText("☁").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Cadangan")
        rule.onNodeWithText("Impor").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        // Import appends the preset as a new scene after the existing one, so the names come out
        // in that order.
        assertEquals(listOf(scene.name, "Cadangan"), app.store.value.scenes.map { it.name })
    }
}
