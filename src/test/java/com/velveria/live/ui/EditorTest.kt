/*
 * Tests the scene editor, opened through Route.Editor with either a null id (a new scene) or the
 * id of a stored scene. Edits stay in the editor's copy and reach the store only when Simpan is
 * pressed. Each test registers, pays and routes into the editor through open. Other tests check
 * the engine's side: a trigger set in the editor fires while the editor holds that scene, and
 * editingSceneId is cleared once the route goes away. The last test checks that a typed camera
 * address is stored in a normalised form and then requested when the preview is drawn.
 */
package com.velveria.live.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.velveria.live.BackendRule
import com.velveria.live.MainActivity
import com.velveria.live.Route
import com.velveria.live.app
import com.velveria.live.data.Element
import com.velveria.live.data.ElementKind
import com.velveria.live.data.EventType
import com.velveria.live.data.Scene
import com.velveria.live.data.Trigger
import com.velveria.live.pay
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EditorTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Signs in with a package that has triggers and opens the editor as the Scene tab does. */
    private fun open(id: String?) {
        // Registers through the account API directly, without the login screen.
        runBlocking { app.account.register("budi", "budi@contoh.id", "6281234567890", "budi.live", "rahasia1", "rahasia1") }
        backend.pay()
        // Lets the UI take in the sign-in and the payment before the route changes.
        rule.waitForIdle()
        // The route is a property of the activity and is set on the UI thread.
        rule.runOnUiThread { rule.activity.route = Route.Editor(id) }
        rule.waitForIdle()
    }

    /**
     * Scrolls to the single node with this text and clicks it. It fails if no node, or more than
     * one node, has the text.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun newSceneSavedWithAddedElement() {
        open(null)
        tap("+ Landscape")
        // Adding a landscape scene gives the route the new scene's id; the !! fails the test if
        // the id is still null.
        val id = (rule.activity.route as Route.Editor).sceneId!!
        tap("+ Elemen")
        tap("🏆 Papan Skor")
        // The element lives in the editor's copy until Simpan.
        assertTrue(app.store.scene(id)!!.elements.isEmpty())
        tap("Simpan")
        // After Simpan, the stored scene holds exactly one element, and it is a leaderboard.
        assertEquals(listOf(ElementKind.LEADERBOARD), app.store.scene(id)!!.elements.map { it.kind })
    }

    @Test fun triggerSetInEditorFiresWhileSceneIsOpen() {
        // Not the active scene: it fires only because the editor has it open.
        val s = Scene(name = "Uji", elements = listOf(Element(kind = ElementKind.TEXT, name = "Notif")))
        // The scene is stored before open so that the editor can load it by id.
        app.store.saveScene(s)
        open(s.id)
        tap("🔤 Notif")
        tap("Pemicu aktif")
        tap("Simpan")
        // Sends a test GIFT event into the engine.
        app.engine.sendTest(EventType.GIFT)
        // The engine handles events on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // The element's id is unchanged by editing, so the id from the original Scene can be
        // looked up among the engine's shown ids.
        assertTrue(s.elements[0].id in app.engine.shows.value)
        // Clearing the route leaves the editor, and the engine then holds no editing scene id.
        rule.runOnUiThread { rule.activity.route = null }
        rule.waitForIdle()
        assertNull(app.engine.editingSceneId)
    }

    @Test fun invalidConditionRefused() {
        // The trigger starts enabled, so the Kondisi field is already shown.
        val s = Scene(name = "Uji", elements = listOf(Element(kind = ElementKind.TEXT, name = "Notif", trigger = Trigger(enabled = true))))
        app.store.saveScene(s)
        open(s.id)
        tap("🔤 Notif")
        // The text "coins banyak" does not parse as a condition; the field flags it as invalid.
        rule.onNodeWithText("Kondisi").performScrollTo().performTextInput("coins banyak")
        rule.onNodeWithText("Kondisi tidak valid").assertExists()
        tap("Simpan")
        // Saving with the invalid text leaves the stored condition empty.
        assertEquals("", app.store.scene(s.id)!!.elements[0].trigger.condition)
        // Replacing the text with a valid comparison lets Simpan store it exactly as typed.
        rule.onNodeWithText("Kondisi").performTextReplacement("coins >= 5")
        tap("Simpan")
        assertEquals("coins >= 5", app.store.scene(s.id)!!.elements[0].trigger.condition)
    }

    @Test fun typedCameraAddressIsStoredAndAskedForAsItsCamUrl() {
        // Port 0 lets the server pick a free loopback port.
        val cam = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        val s = Scene(name = "Uji", elements = listOf(Element(kind = ElementKind.CAMERA, name = "Kam")))
        app.store.saveScene(s)
        open(s.id)
        tap("📷 Kam")
        rule.onNodeWithText("URL kamera").performScrollTo().performTextInput("127.0.0.1:${cam.port}")
        tap("Simpan")
        assertEquals("http://127.0.0.1:${cam.port}/cam", app.store.scene(s.id)!!.elements[0].cameraUrl)
        // Drawing the screen draws the preview, whose camera element RemoteCams requests from the camera's /cam.
        rule.runOnUiThread { rule.activity.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) } }
        // takeRequest waits up to 10 seconds and returns null if no request came, which makes the
        // path comparison fail.
        assertEquals("/cam", cam.takeRequest(10, TimeUnit.SECONDS)?.path)
        cam.shutdown()
    }
}
