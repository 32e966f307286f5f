/*
 * Checks the server for a newer build, downloads the APK into the cache, reports progress through
 * state and a notification, and then hands the file to the system package installer.
 * checkForUpdate runs one job at a time: it fetches the version, downloads (reusing a valid cached
 * file), and then installs or parks with waitingLive while the live engine is not IDLE. A
 * collector started in init installs the parked file once the phase returns to IDLE, and onResume
 * retries an install that was blocked on the unknown-sources permission. init must run before
 * anything else because ctx is lateinit.
 */
package com.velveria.live.update

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.velveria.live.R
import com.velveria.live.app
import com.velveria.live.data.AccountRepo
import com.velveria.live.engine.LivePhase
import com.velveria.live.events.http
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request

/**
 * OTA update aplikasi. Unduhan berjalan di background (notifikasi progres);
 * pemasangan:
 *   - Sedang live  → file diparkir, dipasang sendiri begitu live kembali IDLE.
 *   - Tidak live   → langsung dipasang.
 *
 * Antarmuka pemasangan sistem dibuka lewat Activity.startActivity bila app sedang
 * di depan layar; selain itu notifikasi "siap dipasang" sebagai pengingat, dan
 * ketukan notifikasi memicu antarmuka yang sama.
 */
object Updater {
    /**
     * Snapshot published through state; checkForUpdate replaces it wholesale when a new download
     * starts, so error, needsPermission and waitingLive from an earlier attempt are cleared.
     */
    data class State(
        val version: AccountRepo.AppVersion? = null,
        val progress: Int = -1,           // -1 idle, 0..100 unduh, 100 selesai
        val file: File? = null,
        val error: String = "",
        val needsPermission: Boolean = false,
        val waitingLive: Boolean = false,
    )

    private lateinit var ctx: Context
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Main dispatcher, so state checks and install run on the main thread; SupervisorJob keeps one
     * failed child from cancelling the live-status collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null
    /**
     * Weak so a paused Activity is not retained; null means no screen is in front, and install
     * then relies on the notification alone.
     */
    private var top: WeakReference<Activity>? = null
    /**
     * Starts true so the first onResume runs a silent check; onLaunch re-arms it for the next
     * resume.
     */
    private var pendingLaunchCheck = true      // onResume pertama = buka aplikasi → cek update

    private const val CHANNEL = "update"
    /**
     * Every message reuses this id, so progress, ready and failure notifications replace each
     * other instead of stacking.
     */
    private const val NOTIF_ID = 77

    fun init(context: Context) {
        ctx = context.applicationContext
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Update aplikasi", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Buang APK update yang sudah ≤ versi terpasang (sisa pemasangan).
        ctx.cacheDir.listFiles { f -> f.name.startsWith("update-") }?.forEach { f ->
            if ((f.name.removePrefix("update-").substringBefore('.')
                    .substringBefore('-').toLongOrNull() ?: 0L) <= currentCode()) f.delete()
        }
        // Memarkir pemasangan menunggu live turun — dipasang sendiri saat IDLE.
        scope.launch {
            // Acts only when the phase is IDLE and a parked file exists; waitingLive is cleared
            // before install so repeated IDLE emissions do not reopen the installer.
            app.engine.status.collect { s ->
                val st = _state.value
                if (s.phase == LivePhase.IDLE && st.waitingLive && st.file != null) {
                    _state.update { it.copy(waitingLive = false) }
                    install()
                }
            }
        }
    }

    /**
     * versionCode aplikasi yang terpasang, dibaca dari package manager;
     * bila gagal dibaca dipakai 12.
     */
    fun currentCode(): Long =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }
            .getOrDefault(12L)

    /** Tandai agar onResume berikutnya mengecek update. */
    fun onLaunch() { pendingLaunchCheck = true }

    /** MainActivity.onResume — antarmuka pemasangan "menyala" saat app sedang dibuka. */
    fun onResume(a: Activity) {
        // Recorded first so that install, possibly called just below, can open screens from this
        // Activity.
        top = WeakReference(a)
        val st = _state.value
        when {
            // Permission was granted while the user was away, so the parked file is retried; this
            // branch wins, and the pending launch check waits for a later resume.
            st.needsPermission && st.file != null && canInstall() -> {
                _state.update { it.copy(needsPermission = false) }
                install()
            }
            // manual=false, so an up-to-date result reports nothing to the user.
            pendingLaunchCheck -> {
                pendingLaunchCheck = false
                checkForUpdate(false)
            }
        }
    }

    /**
     * Clears only when the pausing Activity is the recorded one, so a late pause from an older
     * Activity cannot drop a newer one's reference.
     */
    fun onPause(a: Activity) { if (top?.get() === a) top = null }

    private fun live() = app.engine.status.value.phase != LivePhase.IDLE
    private fun canInstall() = ctx.packageManager.canRequestPackageInstalls()

    /**
     * Cek versi di server; bila lebih baru, unduh lalu pasang (atau parkir selama live).
     * manual=true → laporkan juga bila sudah versi terbaru.
     */
    fun checkForUpdate(manual: Boolean, onResult: (String) -> Unit = {}) {
        // Only one check or download runs at a time; a second call just reports the busy message.
        if (job?.isActive == true) { onResult("Sedang mengunduh pembaruan…"); return }
        job = scope.launch {
            // If the version fetch fails, the job ends with the error message and state is left
            // untouched.
            val v = runCatching { app.account.appVersion() }
                .getOrElse { onResult(it.message ?: "Server tidak bisa dihubungi"); return@launch }
            // Example: server code 13 against installed 13 stops here, while 14 goes on to
            // download.
            if (v.code <= currentCode()) {
                if (manual) onResult("Sudah versi terbaru (1.0.11)")
                return@launch
            }
            onResult("Versi ${v.name} tersedia — mengunduh…")
            // A fresh State drops any previous file, error or permission flag before the new
            // download begins.
            _state.value = State(version = v, progress = 0)
            runCatching { download(v) }
                .onSuccess { file ->
                    _state.update { it.copy(progress = 100, file = file) }
                    // Re-checked after the download because a live may have started in the
                    // meantime.
                    if (live()) {
                        _state.update { it.copy(waitingLive = true) }
                        notify(v, "Update ${v.name} siap", "Dipasang otomatis setelah live selesai.", installIntent(file))
                    } else install()
                }
                .onFailure { e ->
                    _state.update { it.copy(progress = -1, error = e.message ?: "Unduhan gagal") }
                    notify(v, "Gagal mengunduh update ${v.name}",
                        e.message ?: "Coba lagi dari menu Profil › Cek pembaruan", null)
                }
        }
    }

    /** URL APK dari info versi server. */
    internal fun apkUrl(v: AccountRepo.AppVersion) = v.url

    /**
     * Unduh ke cache lewat file .part lalu rename. File valid dipakai ulang.
     */
    private suspend fun download(v: AccountRepo.AppVersion): File = withContext(Dispatchers.IO) {
        // The file name carries the version code, which the cleanup in init parses to delete stale
        // files.
        val out = File(ctx.cacheDir, "update-${v.code}.apk")
        // A leftover file that still passes valid skips the network entirely.
        if (out.exists() && valid(out, v)) return@withContext out
        // Writing to .part first keeps a truncated download from ever appearing under the final
        // name.
        val part = File(out.path + ".part")
        notify(v, "Mengunduh update Velveria Live ${v.name}", "0%", null, 0)
        http.newCall(Request.Builder().url(apkUrl(v)).build()).execute().use { res ->
            if (!res.isSuccessful) error("Unduhan gagal (HTTP ${res.code})")
            val body = res.body ?: error("Unduhan kosong")
            // contentLength is -1 when the server sends no length; no percentages are reported in
            // that case.
            val total = body.contentLength()
            var done = 0L
            var lastPct = -1
            part.outputStream().use { o ->
                val buf = ByteArray(65536)
                body.byteStream().use { s ->
                    while (true) {
                        val n = s.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            val pct = (done * 100 / total).toInt()
                            // Throttles updates to steps of at least 3 plus the final 100.
                            // Example: from lastPct -1, pct 0 and 1 are skipped and 2 is
                            // published; after that, 3 and 4 are skipped and 5 is published.
                            if (pct != lastPct && (pct - lastPct >= 3 || pct == 100)) {
                                lastPct = pct
                                _state.update { it.copy(progress = pct) }
                                notify(v, "Mengunduh update Velveria Live ${v.name}", "$pct%", null, pct)
                            }
                        }
                    }
                }
            }
        }
        // The finished file is parsed as a package before it replaces anything; an invalid file is
        // deleted and the job fails.
        if (!valid(part, v)) { part.delete(); error("File update tidak valid") }
        // Removes any existing file with this name so the rename has a free target.
        out.delete()
        if (!part.renameTo(out) || !out.exists()) error("Gagal menyimpan file update")
        out
    }

    /**
     * Accepts only an archive with this app's package name whose version code reaches the
     * advertised code and exceeds the installed one; an archive that cannot be parsed yields
     * false.
     */
    private fun valid(f: File, v: AccountRepo.AppVersion): Boolean {
        val info = runCatching {
            @Suppress("DEPRECATION")
            ctx.packageManager.getPackageArchiveInfo(f.path, 0)
        }.getOrNull() ?: return false
        return info.packageName == ctx.packageName &&
            info.longVersionCode >= v.code && info.longVersionCode > currentCode()
    }

    /** Intent ACTION_VIEW untuk pemasang paket sistem. */
    private fun installIntent(f: File): Intent {
        // The authority is the package name plus .files and must match the app's FileProvider
        // declaration; the read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Reads file and version from state and does nothing unless a completed download is recorded.
     */
    fun install() {
        val st = _state.value
        val file = st.file ?: return
        val v = st.version ?: return
        // Guard final — tak satu pun pemasangan boleh menginterupsi live.
        if (live()) { _state.update { it.copy(waitingLive = true) }; return }

        // Snapshot of the visible Activity; when it is null, only the notification is shown.
        val activity = top?.get()
        if (!canInstall()) {
            // onResume checks this flag to retry the install after the user returns from settings.
            _state.update { it.copy(needsPermission = true) }
            // Buka layar izin; setelah kembali, onResume memasang update.
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity?.let {
                Toast.makeText(it, "Izinkan \"Instal aplikasi tak dikenal\" untuk Velveria Live, lalu kembali — update dipasang otomatis",
                    Toast.LENGTH_LONG).show()
                // Failures to open settings are swallowed; the notification below offers the same
                // screen.
                runCatching { it.startActivity(settings) }
            }
            notify(v, "Update ${v.name} siap dipasang", "Ketuk untuk mengizinkan pemasangan update.", settings)
            return
        }

        // The same intent serves both the notification tap and the direct launch below.
        val installer = installIntent(file)
        // Pengingat + pemicu antarmuka pemasangan bagi yang sedang tak di depan layar.
        notify(v, "Update ${v.name} siap dipasang", "Ketuk untuk memasang. Preset & setelan tetap aman.", installer)
        // Sedang di depan layar → langsung buka antarmuka pemasangan.
        activity?.let { runCatching { it.startActivity(installer) } }
    }

    /**
     * progress -1 marks a plain message, 0..99 shows an ongoing bar, and 100 posts a normal
     * notification; release notes are appended only when progress is negative.
     */
    private fun notify(v: AccountRepo.AppVersion, title: String, text: String, tap: Intent?, progress: Int = -1) {
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_live)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                if (progress < 0 && v.notes.isNotBlank()) "$text\n\n${v.notes}" else text))
            .setOnlyAlertOnce(true)
            .setAutoCancel(tap != null)
            .apply {
                if (progress in 0..99) setProgress(100, progress, false).setOngoing(true)
                tap?.let {
                    // The request code is the notification id and FLAG_UPDATE_CURRENT is set, so
                    // each new tap target replaces the previous PendingIntent.
                    setContentIntent(PendingIntent.getActivity(ctx, NOTIF_ID, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
            }.build()
        // Posting failures are ignored so that download and install continue regardless.
        runCatching { ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_ID, n) }
    }
}
