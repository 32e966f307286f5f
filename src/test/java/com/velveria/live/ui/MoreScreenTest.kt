/*
 * Tests the Alat and Profil tabs on a fixed 360×760 dp screen. It covers sound tiles and their
 * volume, cloud SFX downloads, TTS settings read by the engine, backend URL validation, switching
 * to English, and the camera sender service. Three rules run in order: the backend, a rule that
 * grants notifications on the app, and the activity. @Before then registers and pays, so every
 * test starts with a paid account. Results posted to the main looper are awaited with settle,
 * which drains the looper on each poll.
 */
package com.velveria.live.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.velveria.live.BackendRule
import com.velveria.live.pay
import com.velveria.live.MainActivity
import com.velveria.live.app
import com.velveria.live.data.EventType
import com.velveria.live.engine.NeuralTts
import com.velveria.live.overlay.CameraSendService
import com.velveria.live.until
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
@LazyApplication(LazyLoad.ON)
class MoreScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    // Notifications allowed before the start, so the start-up request holds no permission slot.
    @get:Rule(order = 1) val notif = object : ExternalResource() {
        // Runs between the backend rule and the activity rule, so the permission is granted when
        // MainActivity starts.
        override fun before() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun signUp() {
        runBlocking { app.account.register("budi", "budi@contoh.id", "6281234567890", "budi.live", "rahasia1", "rahasia1") }
        backend.pay()
        rule.waitForIdle()
    }

    private fun tab(text: String) = rule.onNodeWithText(text).performClick()
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Each poll drains the main looper before checking cond. The result is until's, which the
     * tests assert to be true.
     */
    private fun settle(cond: () -> Boolean) = until { shadowOf(Looper.getMainLooper()).idle(); cond() }

    @Test fun pickedSoundPlaysThroughTheEngineAtBoardTimesTileVolume() {
        // A 64-byte file named bip.wav stands for the sound; the MediaInfo entry gives it a 300 ms
        // duration and no preparation delay.
        val uri = Uri.fromFile(File(app.filesDir, "bip.wav").apply { writeBytes(ByteArray(64)) })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(300, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player created from here on is collected, so the one the tap plays through can be
        // checked.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        tab("Alat")
        tap("Tambah audio")
        // "Tambah audio" starts a document picker for a result, and the picker is answered with
        // the file's URI.
        val req = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        shadowOf(rule.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        // The tile is named after the file without its extension: bip.wav gives "bip".
        assertEquals("bip", app.store.value.sounds.single().name)
        // Tile volume 50 under the board's 80: the tap plays at 40 %.
        rule.onNodeWithText("bip").performTouchInput { longClick() }
        rule.onNode(hasContentDescription("Volume", substring = true) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        rule.onNode(hasText("Simpan") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("bip").performClick()
        val p = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, p.state)
        // The volume is 0.80 × 0.50 = 0.40, so the started player's left volume is 0.4.
        assertEquals(0.4f, p.leftVolume, 0.001f)
    }

    @Test fun cloudSfxIsDownloadedIntoTheBoard() {
        tab("Alat")
        tap("SFX cloud")
        // Waits until the cloud list shows a sound named Ting.
        assertTrue(settle { rule.onAllNodes(hasText("Ting")).fetchSemanticsNodes().isNotEmpty() })
        // Index 2 picks the third Unduh button, which the assertions below expect to download
        // Ting.
        rule.onAllNodesWithText("Unduh")[2].performClick()
        assertTrue(settle { app.store.value.sounds.isNotEmpty() })
        val tile = app.store.value.sounds.single()
        assertEquals("Ting", tile.name)
        // The downloaded file begins with the RIFF header bytes.
        assertEquals("RIFF", File(Uri.parse(tile.uri).path!!).readBytes().copyOf(4).decodeToString())
    }

    @Test fun ttsSettingsAreReadByTheEngine() {
        tab("Alat")
        tap("Bacakan event (TTS)")
        // Picking Ardi selects the id-ID-ArdiNeural voice used in the expected synthesis below.
        tap("Ardi")
        rule.onNode(hasContentDescription("Kecepatan baca", substring = true)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        // A chat is spoken by the neural voice the settings name, at their rate.
        app.engine.sendTest(EventType.CHAT)
        // The last event in the hub history is the test chat just sent.
        val ev = app.hub.history.value.last()
        // Asks the backend for the same synthesis: the text "<nickname> bilang <comment>", the
        // same voice and rate 1.5. The engine's file has to match this byte for byte.
        val want = runBlocking {
            NeuralTts.synthesize(backend.be.url, app.store.value.backendToken, "${ev.nickname} bilang ${ev.comment}", "id-ID-ArdiNeural", 1.5f)
        }
        // The engine writes its speech to tts.mp3 in the cache directory.
        val f = File(app.cacheDir, "tts.mp3")
        assertTrue(settle { f.exists() && f.readBytes().contentEquals(want) })
    }

    @Test fun blankServerAddressIsNotSaved() {
        val url = app.store.value.backendUrl
        tab("Alat")
        // Clearing the field and saving must not store a blank address.
        rule.onNodeWithText("⚙ URL backend").performScrollTo().performTextReplacement("")
        tap("Simpan")
        assertEquals(url, app.store.value.backendUrl)
        // The previous URL is kept and still shown.
        rule.onNodeWithText(url).assertExists()
        // The maxScenes limit still reads 50 rather than the Int.MAX_VALUE fallback.
        assertEquals(50, app.account.limit("maxScenes", Int.MAX_VALUE))
    }

    @Test fun englishRelabelsTheTabs() {
        tab("Profil")
        // Choosing English on Profil renames the Alat tab to Tools and the Sumber tab to Sources.
        tap("English")
        rule.onNodeWithText("Tools").assertExists()
        rule.onNodeWithText("Sources").assertExists()
        rule.onNodeWithText("Alat").assertDoesNotExist()
    }

    @Test fun cameraSenderStartsAfterPermissionAndStops() {
        tab("Alat")
        tap("▶ Kamera depan")
        // Without the camera permission it is asked first; the grant starts the chosen camera.
        assertNull(shadowOf(app).peekNextStartedService())
        val ask = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.runOnUiThread {
            // The permission result is delivered by hand on the UI thread, as the activity would
            // get it from the system.
            rule.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        val started = shadowOf(app).nextStartedService
        assertEquals(CameraSendService::class.java.name, started.component?.className)
        // The front camera button sets EXTRA_FRONT to true in the start intent.
        assertTrue(started.getBooleanExtra(CameraSendService.EXTRA_FRONT, false))
        tap("■ Berhenti")
        // Stopping sends a stop for the same service class.
        assertEquals(CameraSendService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
