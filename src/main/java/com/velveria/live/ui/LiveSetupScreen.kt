/*
 * Live setup (Route.LiveSetup): the mode; the checklist before going live; the RTMP destinations
 * and the YouTube and Facebook accounts they may use; the video settings with the device card and
 * the audio settings the encoder reads; the sound check; and the start button.
 */
package com.velveria.live.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import com.velveria.live.MainActivity
import com.velveria.live.app
import com.velveria.live.data.AccountRepo
import com.velveria.live.data.Codec
import com.velveria.live.data.LiveMode
import com.velveria.live.data.LiveSettings
import com.velveria.live.data.OTHER_PLATFORMS
import com.velveria.live.data.Orientation
import com.velveria.live.data.Platform
import com.velveria.live.engine.LivePhase
import com.velveria.live.interaction.InteractionService
import com.velveria.live.stream.DeviceProfile
import com.velveria.live.stream.SoundCheck
import com.velveria.live.ui.theme.accent
import com.velveria.live.ui.theme.coral
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each key is the value stored in ytPrivacy and passed to setLive; each value is only the label
 * shown for it. Segmented lists the keys in the map's insertion order and labels them through
 * getValue.
 */
private val PRIVACY = mapOf("public" to "Publik", "unlisted" to "Tidak publik", "private" to "Pribadi")
/**
 * Works like PRIVACY: ytLatency stores the key, such as "ultraLow", and the segment shows the
 * label.
 */
private val LATENCY = mapOf("normal" to "Normal", "low" to "Rendah", "ultraLow" to "Sangat rendah")
private val ORIENTATION = mapOf(Orientation.FOLLOW_SCENE to "Ikut scene", Orientation.LANDSCAPE to "Mendatar", Orientation.PORTRAIT to "Tegak")
/**
 * The index is what goes into duckGameWhileTalking: 0 for "Tidak" up to 3 for "Banyak". The text
 * is only the label, and another entry here adds another level to the selector.
 */
private val DUCK = listOf("Tidak", "Sedikit", "Sedang", "Banyak")

/**
 * Every control reads from the collected store state and writes back through app.store.edit or
 * app.store.saveDestination, so a change reaches the screen only through the next emission of that
 * state. The activity supplies the permission and settings checks and the start and end calls.
 */
@Composable
fun LiveSetupScreen(act: MainActivity, onBack: () -> Unit) {
    val s by app.store.state.collectAsState()
    val live = s.live
    // In OVERLAY mode the destination, account, video and audio slabs are skipped. Only the mode
    // selector, the checklist, the sound check and the start button stay.
    val encoder = s.mode == LiveMode.ENCODER
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The checklist and the YouTube state are read again on each resume, i.e. on the way back from
    // the system settings, the permission prompt or the browser.
    val lifecycle by act.lifecycle.currentStateFlow.collectAsState()
    // The callback ignores the result. The microphone line reads the permission again when the
    // activity resumes after the prompt, through key(lifecycle) below.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Without the package's 1080p / 60 fps, no way through this screen keeps them (the recommendation neither).
    val hd = allowed("res1080")
    val fast = allowed("fps60")
    // The function passed in gets the store's current live settings inside edit, not the `live`
    // captured at composition, so the lambda can be remembered once without going stale. Its
    // result passes through app.account.video before it is stored. For example, setLive {
    // it.copy(fps = 60) } changes only fps.
    val setLive: ((LiveSettings) -> LiveSettings) -> Unit = remember { { f -> app.store.edit { it.copy(live = app.account.video(f(it.live))) } } }
    // True only when at least one YouTube destination is both enabled and set to use the account.
    // This flag gates the account slab and the status check, and fb on the next line does the same
    // for Facebook.
    val yt = live.destinations.any { it.platform == Platform.YOUTUBE && it.enabled && it.useAccount }
    val fb = live.destinations.any { it.platform == Platform.FACEBOOK && it.enabled && it.useAccount }
    // These values live only in this composition, so leaving the screen drops the status text, the
    // pending Facebook code and the sound-check result.
    val ytStatus = remember { mutableStateOf("") }
    val fbCode = remember { mutableStateOf<AccountRepo.FbCode?>(null) }
    val fbStatus = remember { mutableStateOf("") }
    val profile = remember { DeviceProfile.get(ctx) }
    val testing = remember { mutableStateOf(false) }
    val speed = remember { mutableStateOf("") }
    val phase = remember { mutableStateOf("") }
    val sound = remember { mutableStateOf<SoundCheck.Result?>(null) }
    // Keyed on both values, so a change to either cancels a running check and starts the effect
    // again. The check runs only when yt is on and the activity is resumed.
    LaunchedEffect(yt, lifecycle) { if (yt && lifecycle == Lifecycle.State.RESUMED) YoutubeStatusCheck(ytStatus).run() }
    // After the code is shown, polls until the sign-in is approved on Facebook.
    LaunchedEffect(fbCode.value) {
        // The loop ends when the code is cleared or the status equals this exact text. A new code
        // changes the key and restarts the loop.
        while (fbCode.value != null && fbStatus.value != "Facebook tersambung ✓") {
            // The wait comes first, so the first poll happens 5 seconds after the code appears,
            // and later polls follow at the same interval.
            delay(5_000)
            FacebookConnectTask(fbCode, fbStatus).run()
        }
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(tr("Siapkan live"), tr(if (encoder) "Velveria merekam layar & kirim RTMP ke banyak platform"
            else "Live dari app TikTok/YouTube, overlay tampil di layar HP")) {
            GhostButton("‹ Kembali", onClick = onBack)
        }
        val modes = mapOf(LiveMode.ENCODER to tr("ENCODER"), LiveMode.OVERLAY to tr("OVERLAY"))
        // Choosing a mode writes only s.mode. The encoder flag above follows it on the next
        // recomposition.
        Segmented(modes.keys.toList(), s.mode, modes::getValue) { m -> app.store.edit { it.copy(mode = m) } }
        ToggleRow("Tampilkan live saya di daftar Live now", live.showInLiveNow) { on ->
            setLive { it.copy(showInLiveNow = on) }
            // The toggle is stored in the live settings at once, and saveShowLive runs separately
            // in the screen's coroutine scope.
            scope.launch { saveShowLive(on) }
        }
        Slab {
            Label(tr("Cek sebelum live"))
            // These checks read the activity directly, not Compose state, so keying the block on
            // the lifecycle state rebuilds the lines and reads them again after each state change.
            key(lifecycle) {
                CheckLine(tr("Tampil di atas aplikasi lain"), act.hasOverlayPermission(), act::openOverlaySettings)
                CheckLine(tr("Izin mikrofon"), act.granted(Manifest.permission.RECORD_AUDIO)) { mic.launch(Manifest.permission.RECORD_AUDIO) }
                // With no fix, this line is never tappable, even when no destination is ready.
                if (encoder) CheckLine(tr("Tujuan RTMP siap"), app.account.destinations(live).isNotEmpty(), null)
                // Ticks only while InteractionService.instance is non-null.
                CheckLine(tr("Interaksi live (aksesibilitas)"), InteractionService.instance != null, act::openAccessibilitySettings)
                CheckLine(tr("Baterai tanpa batasan"), act.batteryUnrestricted()) { act.openBatterySettings() }
                CheckLine(tr("Jangan Ganggu (notifikasi tidak terekam)"), act.dndOn(), act::toggleDnd)
            }
        }
        if (encoder) {
            Slab {
                Label("Tujuan RTMP")
                val others = allowed("otherPlatforms")
                val max = quota("maxDestinations")
                if (!others) Locked("otherPlatforms")
                // Without "otherPlatforms", destinations on OTHER_PLATFORMS are hidden here, and
                // so is any toggle for them.
                val shown = live.destinations.filter { others || it.platform !in OTHER_PLATFORMS }
                shown.forEach { d ->
                    ToggleRow("${d.platform.label} — " + if (d.ready) "siap ✓" else "belum siap", d.enabled) {
                        // Counts the enabled destinations that are shown, plus the one being
                        // switched on. With max 3 and two enabled, n is 3 and the change is saved;
                        // with three enabled, n is 4 and only the toast appears. Switching off
                        // always saves, because `it` is false.
                        val n = shown.count { o -> o.enabled } + 1
                        if (it && n > max) Toast.makeText(ctx, beyondQuota("maxDestinations", n), Toast.LENGTH_SHORT).show()
                        else app.store.saveDestination(d.copy(enabled = it))
                    }
                    // The account toggle appears only for an enabled YouTube or Facebook
                    // destination.
                    if (d.enabled && (d.platform == Platform.YOUTUBE || d.platform == Platform.FACEBOOK)) {
                        ToggleRow("Pakai akun ${d.platform.label}", d.useAccount) { app.store.saveDestination(d.copy(useAccount = it)) }
                    }
                    // Manual server and key fields replace the account when useAccount is off.
                    // Each keystroke saves a copy of the destination.
                    if (d.enabled && !d.useAccount) {
                        Field("Server", d.server, { v -> app.store.saveDestination(d.copy(server = v)) }, placeholder = "rtmp://…")
                        Field("Stream key", d.key, { v -> app.store.saveDestination(d.copy(key = v)) }, password = true)
                    }
                }
            }
            if (yt || fb) Slab {
                Label(tr("Akun"))
                // The title is stored in ytTitle but is shown whenever either account is in use.
                Field("Judul live", live.ytTitle, { v -> setLive { it.copy(ytTitle = v) } })
                if (yt) {
                    Field("Deskripsi", live.ytDescription, { v -> setLive { it.copy(ytDescription = v) } })
                    Segmented(PRIVACY.keys.toList(), live.ytPrivacy, PRIVACY::getValue) { v -> setLive { it.copy(ytPrivacy = v) } }
                    Segmented(LATENCY.keys.toList(), live.ytLatency, LATENCY::getValue) { v -> setLive { it.copy(ytLatency = v) } }
                    Hint("YouTube: " + ytStatus.value)
                    GhostButton("Masuk YouTube") {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.account.youtubeLoginUrl())))
                    }
                }
                if (fb) {
                    val code = fbCode.value
                    if (code == null) {
                        // Runs one connect attempt right away. Once fbCode holds a code, the
                        // polling effect above takes over.
                        GhostButton("Hubungkan Facebook") { scope.launch { FacebookConnectTask(fbCode, fbStatus).run() } }
                    } else {
                        Hint("Buka ${code.verifyUrl} lalu masukkan kode ${code.userCode}")
                        GhostButton("Buka Facebook") { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(code.verifyUrl))) }
                    }
                    if (fbStatus.value.isNotBlank()) Hint(fbStatus.value)
                }
            }
            Slab {
                Label("Video")
                // Computed once per profile, and profile itself is read once when the screen
                // enters composition.
                val rec = remember(profile) { profile.recommendation() }
                Hint(profile.summary)
                Hint("Rekomendasi: ${rec.resolution}p · ${rec.fps} fps · ${rec.bitrateKbps} kbps")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The card gets setLive and the testing and speed holders. Whatever it writes
                    // to speed appears in the hint below.
                    with(DeviceCardAutoSetup(setLive, scope, live, rec, testing, speed)) { Content() }
                }
                if (speed.value.isNotBlank()) Hint(speed.value)
                Segmented(Orientation.entries, live.orientation, ORIENTATION::getValue) { v -> setLive { it.copy(orientation = v) } }
                // Without "res1080", 1080 is dropped from the choices and only 480 and 720 remain.
                Segmented(listOf(480, 720, 1080).filter { hd || it < 1080 }, live.resolution, { "${it}p" }) { v -> setLive { it.copy(resolution = v) } }
                if (!hd) Locked("res1080")
                Segmented(listOf(30, 60).filter { fast || it < 60 }, live.fps, { "$it fps" }) { v -> setLive { it.copy(fps = v) } }
                if (!fast) Locked("fps60")
                // AUTO reads "Otomatis". Every other codec shows its name with each "H" followed
                // by a dot, so a name such as H264 reads H.264.
                Segmented(Codec.entries, live.codec, { if (it == Codec.AUTO) "Otomatis" else it.name.replace("H", "H.") }) { v ->
                    setLive { it.copy(codec = v) }
                }
                // The slider value is rounded to a whole number and then cut down to a multiple of
                // 100: 2549 is stored as 2500.
                Level("Bitrate (kbps)", live.bitrateKbps, 500..9000) { v -> setLive { it.copy(bitrateKbps = v / 100 * 100) } }
                ToggleRow("Bitrate adaptif", live.adaptiveBitrate) { v -> setLive { it.copy(adaptiveBitrate = v) } }
                ToggleRow("Jaga bitrate saat HP panas", live.keepBitrateWhenHot) { v -> setLive { it.copy(keepBitrateWhenHot = v) } }
                ToggleRow("Layar tetap menyala", live.keepScreenOn) { v -> setLive { it.copy(keepScreenOn = v) } }
                Hint("Scene yang disiarkan")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A blank sceneId stands for the active scene. This pill is selected exactly
                    // when sceneId is blank, and tapping it clears the field.
                    Pill(tr("Scene aktif"), live.sceneId.isBlank()) { setLive { it.copy(sceneId = "") } }
                    s.scenes.forEach { sc -> Pill(sc.name, sc.id == live.sceneId) { setLive { it.copy(sceneId = sc.id) } } }
                }
            }
            Slab {
                Label("Audio")
                ToggleRow("Suara game", live.gameSound) { v -> setLive { it.copy(gameSound = v) } }
                Level("Volume game", live.gameVolume, 0..100) { v -> setLive { it.copy(gameVolume = v) } }
                ToggleRow("Volume game ikut volume HP", live.gameFollowsPhone) { v -> setLive { it.copy(gameFollowsPhone = v) } }
                ToggleRow("Mikrofon", live.mic) { v -> setLive { it.copy(mic = v) } }
                // The mic range goes to 200, while the game volume stops at 100.
                Level("Volume mic", live.micVolume, 0..200) { v -> setLive { it.copy(micVolume = v) } }
                ToggleRow("Peredam bising", live.noiseReduction) { v -> setLive { it.copy(noiseReduction = v) } }
                ToggleRow("Peredam gema", live.echoCancel) { v -> setLive { it.copy(echoCancel = v) } }
                ToggleRow("Penguat mic otomatis", live.autoMicBoost) { v -> setLive { it.copy(autoMicBoost = v) } }
                ToggleRow("Bisukan mic saat jeda", live.muteMicOnWaiting) { v -> setLive { it.copy(muteMicOnWaiting = v) } }
                Hint("Kecilkan game saat bicara")
                Segmented(DUCK.indices.toList(), live.duckGameWhileTalking, DUCK::get) { v -> setLive { it.copy(duckGameWhileTalking = v) } }
            }
        }
        Slab {
            Label("Cek suara")
            // While phase holds text, the hint takes the button's place, so no second check can be
            // started until phase is blank again.
            if (phase.value.isNotBlank()) Hint(phase.value)
            else GhostButton("Mulai cek suara") { scope.launch { runSoundCheck(scope, phase, sound) } }
            sound.value?.let { r ->
                Hint("Bising ${"%.0f".format(r.noiseDb)} dB · suara ${"%.0f".format(r.voiceDb)} dB")
                r.advice.forEach { Text("• $it", fontSize = 13.sp) }
            }
        }
        // While a session runs, the button ends it, as the bottom bar's centre button does.
        val active = app.engine.status.collectAsState().value.phase != LivePhase.IDLE
        ActionButton(if (active) "■ Akhiri sesi" else tr(if (encoder) "● Mulai Live" else "● Mulai Overlay"), Modifier.fillMaxWidth(), color = coral) {
            if (active) act.endLive() else act.goLive()
        }
        Gap(12)
    }
}

/** One checklist line: its state, and when it is not met and has a fix, tapping it opens the fix. */
@Composable
private fun CheckLine(label: String, ok: Boolean, fix: (() -> Unit)?) {
    // Only a line that is not met and has a fix becomes clickable and shows "Atur ›". A met line
    // never opens its fix.
    val canFix = !ok && fix != null
    Row(Modifier.fillMaxWidth().clickable(enabled = canFix) { fix?.invoke() }, verticalAlignment = Alignment.CenterVertically) {
        Text((if (ok) "✓ " else "✗ ") + label, Modifier.weight(1f), color = if (ok) accent else coral, fontSize = 14.sp)
        if (canFix) Text(tr("Atur ›"), Modifier.padding(start = 8.dp), color = accent, fontSize = 13.sp)
    }
}

/** A labelled slider over whole numbers. */
@Composable
private fun Level(label: String, value: Int, range: IntRange, set: (Int) -> Unit) {
    Text("$label: $value", fontSize = 14.sp)
    // The slider works in floats over the range's first and last values and is continuous. Each
    // change is rounded before set is called, so 37.6 becomes 38.
    Slider(value.toFloat(), { set(it.roundToInt()) }, valueRange = range.first.toFloat()..range.last.toFloat())
}
