package com.velveria.live.update

import android.content.Intent
import android.os.Looper
import com.velveria.live.BackendRule
import com.velveria.live.MainActivity
import com.velveria.live.app
import com.velveria.live.until
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class UpdaterTest {
    @get:Rule val backend = BackendRule()
    // This package's own archive as aapt builds it (manifest versionCode 12): the real parser reads it here.
    private val apk = File("target/app.ap_").readBytes()

    /**
     * Each poll first runs whatever is queued on the main looper, so posted Updater work goes
     * ahead while the test waits.
     */
    private fun settle(done: () -> Boolean) =
        assertTrue(until(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() })

    @Test fun newerVersionFromLaunchIsDownloadedWithProgressAndOffered() {
        // The installed build is made one older than the archive the stand-in serves.
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).longVersionCode = 11
        // Package installs are allowed so that offering the downloaded file can go ahead.
        pm.setCanRequestPackageInstalls(true)
        backend.be.apply { versionCode = 12; versionName = "1.0.12"; updateApk = apk }
        val seen = Collections.synchronizedList(mutableListOf<Int>())
        // The Unconfined collector records each value it receives, on the emitting thread. The
        // list is synchronized because that thread is not the test thread. StateFlow can still
        // skip intermediate values.
        val c = CoroutineScope(Dispatchers.Unconfined).launch { Updater.state.collect { seen += it.progress } }
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { Updater.state.value.file != null }
        c.cancel()
        assertEquals(File(app.cacheDir, "update-12.apk"), Updater.state.value.file)
        // At least one value strictly between 0 and 100 must appear, and the last must be 100. The
        // message prints the whole list.
        assertTrue("$seen", seen.any { it in 1..99 } && seen.last() == 100)
        // Started activities are drained until the first ACTION_VIEW. first() throws if the
        // sequence reaches null without one.
        val view = generateSequence { shadowOf(act).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", view.type)
        // The file is offered through a content URI, not a file path.
        assertEquals("content://com.velveria.live.files/cache/update-12.apk", view.data.toString())
    }

    @Test fun fileThatIsNotThisPackagesNewerBuildIsRefused() {
        val said = Collections.synchronizedList(mutableListOf<String>())
        // The stand-in's own update file is no package at all; then this package's archive, older than advertised.
        for (file in listOf(null, apk)) {
            backend.be.apply { versionCode = 13; updateApk = file }
            Updater.checkForUpdate(true) { said += it }
            settle { Updater.state.value.error.isNotEmpty() }
            assertEquals("File update tidak valid", Updater.state.value.error)
            assertNull(Updater.state.value.file)
            // Both refused downloads must leave no update- file behind in the cache.
            assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.startsWith("update-") })
        }
        // versionName is not set in this test, so the message carries the backend's default name.
        assertEquals("Versi 1.0.0 tersedia — mengunduh…", said.last())
    }
}
