/*
 * Runs StreamService under Robolectric, with the BackendRule server's port listening as the RTMP
 * destination. setUp clears the cached device profile, saves an enabled YouTube destination,
 * registers and pays for an account, and feeds the microphone 10 ms of silence per read. Each test
 * starts capture through StreamService.start with the grant built by captureGrant. deliver then
 * builds or reuses the service with the intent Robolectric queued and idles the main looper, and
 * waitFor polls the engine status for up to 20 s. tearDown destroys the service and joins any
 * rtmp-multi thread.
 */
package com.velveria.live.stream

import android.app.Activity
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import com.velveria.live.App
import com.velveria.live.app
import com.velveria.live.data.Codec
import com.velveria.live.data.Destination
import com.velveria.live.data.Platform
import com.velveria.live.engine.LivePhase
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import com.velveria.live.BackendRule
import com.velveria.live.pay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StreamServiceTest {
    @get:Rule val backend = BackendRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * Holds the single controller for the test, so later commands reach the same service instance.
     */
    private var service: ServiceController<StreamService>? = null

    @Before fun setUp() {
        // The device profile is probed once per process; each test probes its own codecs.
        DeviceProfile::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        // The encoder stand-in connects to the destination: the backend stand-in's port listens.
        app.store.saveDestination(Destination(Platform.YOUTUBE, backend.be.url.replace("http", "rtmp") + "/live2", "abcd-1234", enabled = true))
        runBlocking { app.account.register("gamer", "g@x.id", "6281234567890", "gamer", "rahasia", "rahasia") }
        backend.pay("gamer")
        // A microphone that gives 10 ms of silence per read, in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                // Returning size reports a full read; the array is left unchanged.
                return size
            }
        })
    }

    @After fun tearDown() {
        service?.destroy()
        // Idling after destroy lets callbacks posted during shutdown run within this test.
        idle()
        // A stream thread that outlives its test would report into the next test's app.
        Thread.getAllStackTraces().keys.filter { it.name == "rtmp-multi" }.forEach { it.join(10_000) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            // The failure message includes the whole engine status, which shows where the live
            // stalled.
            check(System.currentTimeMillis() < end) { "timed out: $what, ${app.engine.status.value}" }
            idle()
            Thread.sleep(20)
        }
    }

    private fun deliver(): StreamService {
        val intent = shadowOf(ctx).nextStartedService
        // The first delivery creates the service; later ones send the new intent to the same
        // controller, as the system does for a running service.
        service = service?.withIntent(intent)?.startCommand(0, 0)
            ?: Robolectric.buildService(StreamService::class.java, intent).create().startCommand(0, 0)
        idle()
        return service!!.get()
    }

    private fun goLive(): StreamService {
        StreamService.start(ctx, Activity.RESULT_OK, captureGrant())
        val s = deliver()
        waitFor("destination connected") { app.engine.status.value.destinations[Platform.YOUTUBE] == "Terhubung" }
        return s
    }

    @Test fun grantedCaptureGoesLiveToTheReadyDestination() {
        val s = goLive()
        val st = app.engine.status.value
        assertEquals(LivePhase.LIVE, st.phase)
        assertTrue(st.startedAt > 0)
        assertNotNull(shadowOf(s).lastForegroundNotification)
    }

    @Test fun packageWithout1080pAnd60FpsStreamsAt720p30ToItsPlatformsOnly() {
        // A second pay with STARTER replaces the package set by setUp's pay.
        backend.pay("gamer", "STARTER")
        app.store.edit { it.copy(live = it.live.copy(resolution = 1080, fps = 60)) }
        app.store.saveDestination(Destination(Platform.CUSTOM, backend.be.url.replace("http", "rtmp") + "/app", "k", enabled = true))
        StreamService.start(ctx, Activity.RESULT_OK, captureGrant())
        deliver()
        waitFor("destination connected") { app.engine.status.value.destinations[Platform.CUSTOM] == "Terhubung" }
        val st = app.engine.status.value
        // Only CUSTOM may appear even though setUp's YouTube destination is enabled.
        assertEquals(setOf(Platform.CUSTOM), st.destinations.keys)
        // Asking for 1080p60 must give 720p30; st.info is the assertion message, so a failure
        // shows the actual setting.
        assertTrue(st.info, st.info.startsWith("H264 720p30"))
    }

    @Test fun pauseAndMicToggleTheStatus() {
        goLive()
        StreamService.send(ctx, "pause")
        deliver()
        assertEquals(LivePhase.PAUSED, app.engine.status.value.phase)
        // A second pause resumes, so pause acts as a toggle.
        StreamService.send(ctx, "pause")
        deliver()
        assertEquals(LivePhase.LIVE, app.engine.status.value.phase)
        StreamService.send(ctx, "mic")
        deliver()
        assertTrue(app.engine.status.value.micMuted)
    }

    @Test fun stopRecordsTheSessionAndTellsTheBackend() {
        // acct.live is the backend's record of the heartbeat; it must turn true while live and
        // false after stop.
        val acct = backend.be.accounts.getValue("gamer")
        val s = goLive()
        waitFor("live heartbeat") { acct.live }
        StreamService.send(ctx, "stop")
        deliver()
        waitFor("idle") { app.engine.status.value.phase == LivePhase.IDLE }
        val rec = app.store.value.sessions.first()
        assertEquals("Diakhiri", rec.endReason)
        assertEquals(listOf("YouTube"), rec.destinations)
        // isStoppedBySelf shows that the service stopped itself rather than being stopped from
        // outside.
        assertTrue(shadowOf(s).isStoppedBySelf)
        waitFor("heartbeat(false)") { !acct.live }
    }

    @Test fun h265CodecErrorMarksTheCodecAndStops() {
        // A hardware HEVC encoder is registered with surface input and Main profile level 5.1, so
        // the H.265 setting has an encoder to choose.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("c2.hw.hevc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                .setIsEncoder(true)
                .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.HEVCProfileMain; level = CodecProfileLevel.HEVCMainTierLevel51
                }))
                .build())
            .build())
        // The encoder behind that entry throws as soon as it is configured.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, ShadowMediaCodec.CodecConfig(512, 512,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {}
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    // CodecException has no public constructor, so ReflectionHelpers calls one
                    // taking two ints and a message.
                    throw ReflectionHelpers.callConstructor(MediaCodec.CodecException::class.java,
                        from(Int::class.javaPrimitiveType, 0), from(Int::class.javaPrimitiveType, 0), from(String::class.java, "hevc"))
                }
            }))
        app.store.edit { it.copy(live = it.live.copy(codec = Codec.H265)) }
        StreamService.start(ctx, Activity.RESULT_OK, captureGrant())
        val s = deliver()
        // The failure must be stored as h265Failed, and the service must stop itself within this
        // single delivery.
        assertTrue(app.store.value.live.h265Failed)
        assertEquals("Encoder video berhenti mendadak", app.engine.status.value.message)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }
}

/** The screen-capture grant as the system hands it to MainActivity. */
internal fun captureGrant(): Intent {
    // The binder is returned by the proxy for IBinder methods and also holds the proxy as its
    // local interface, so each leads back to the other.
    val binder = Binder()
    val type = IMediaProjection::class.java
    // Every IMediaProjection call is answered by its return type (the binder, true, 0 or null), so
    // callers can use it without a system service.
    val impl = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ ->
        when (m.returnType) {
            android.os.IBinder::class.java -> binder
            Boolean::class.javaPrimitiveType -> true
            Int::class.javaPrimitiveType -> 0
            else -> null
        }
    } as IMediaProjection
    // After attachInterface, queryLocalInterface with this descriptor returns the proxy directly,
    // with no IPC.
    binder.attachInterface(impl, "android.media.projection.IMediaProjection")
    // The binder is packed under this extra key in the result Intent passed to
    // StreamService.start.
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
}
