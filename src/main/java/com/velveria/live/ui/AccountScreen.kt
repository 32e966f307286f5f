/*
 * Renders the account side of the app: a login or register form when signed out, and a profile tab
 * with package status, voucher, package list and logout once signed in. Every composable reads
 * shared state from the `app.store.state` flow (backend URL, token, profile, live settings), and
 * `AccountSection` also reads the `app.account.account` flow. Each form keeps its own `busy` and
 * `error` flags and sends backend calls through a local `act` helper that sets and clears them.
 * `AccountSection` reloads the account and the package list whenever the backend token changes. If
 * no account is loaded yet, it falls back to `AuthForm`, so logging in or out switches the view
 * without any navigation.
 */
package com.velveria.live.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velveria.live.app
import com.velveria.live.data.AccountRepo
import com.velveria.live.data.PackageInfo
import com.velveria.live.events.LiveEvent
import com.velveria.live.ui.theme.coral
import com.velveria.live.ui.theme.muted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

// Label tampilan untuk kunci fitur paket dari backend.
internal val featureLabel = mapOf(
    "maxDestinations" to "tujuan multistream",
    "maxScenes" to "scene",
    "tiktokEvents" to "Event TikTok",
    "otherPlatforms" to "YouTube/Twitch/Kick/FB",
    "triggers" to "Trigger",
    "interaction" to "Interaksi game",
    "tts" to "TTS",
    "soundboard" to "Soundboard",
    "donations" to "Donasi",
    "res1080" to "1080p",
    "fps60" to "60 fps",
    "lockUniqueId" to "ID TikTok dikunci",
    "unlimited" to "Unlimited",
)

/** Belum login: tampilkan form register/login. */
@Composable
fun LoginScreen(modifier: Modifier = Modifier) {
    // `imePadding` comes after `verticalScroll`, so the scroll area shrinks above the keyboard and
    // the lower fields can still be scrolled into view.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.height(28.dp))
        BrandMark(84)
        Text(
            "Studio live untuk gamer HP: overlay, notifikasi gift, multistream, soundboard, dan interaksi penonton.",
            color = muted,
        )
        // `LoginScreen` itself holds no state. All field values and busy/error flags live inside
        // `AuthForm`.
        AuthForm()
        Hint("Akun dibutuhkan untuk paket, event TikTok, dan fitur live.")
    }
}

/** Profil & akun (tab bawah). */
@Composable
fun ProfileScreen() {
    // The store state is collected here so the header can show the logout button only while a
    // backend token is present.
    val st by app.store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The logout dialog appears only while this flag is true. The header button sets it, and
    // dismissing or pressing either dialog button clears it.
    var askLogout by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        ScreenHeader(
            tr("Profil"),
            "Akun & paket, bahasa, pembaruan",
        ) {
            if (st.backendToken.isNotBlank()) {
                GhostButton(tr("Keluar"), onClick = { askLogout = true })
            }
        }
        Spacer(Modifier.height(10.dp))
        // `weight(1f)` gives the scrolling column the height left under the header, so only the
        // body scrolls while the header stays in place.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AccountSection()
            ProfileSettings(st.profile.displayName)
            Spacer(Modifier.height(24.dp))
        }
    }

    if (askLogout) {
        // The confirm button closes the dialog first and then starts `logout` in the composition
        // scope. That coroutine is cancelled if this screen leaves composition before it finishes.
        AlertDialog(
            onDismissRequest = { askLogout = false },
            confirmButton = { TextButton(onClick = { askLogout = false; scope.launch { logoutAction() } }) { Text(tr("Keluar"), color = coral) } },
            dismissButton = { TextButton(onClick = { askLogout = false }) { Text(tr("Batal")) } },
            title = { Text(tr("Keluar dari akun?")) },
            text = { Text(tr("Kembali ke halaman masuk. Kamu bisa masuk lagi kapan saja.")) },
        )
    }
}

/** Form register / login ke backend Velveria. */
@Composable
fun AuthForm() {
    // These values survive recomposition but reset when the form leaves composition. For example,
    // switching from `AuthForm` to the account view after login discards the typed password.
    val scope = rememberCoroutineScope()
    // Each value is kept as a state object too, which the login and register helpers take.
    val emailState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val nameState = remember { mutableStateOf("") }
    val whatsappState = remember { mutableStateOf("") }
    val tiktokIdState = remember { mutableStateOf("") }
    val confirmState = remember { mutableStateOf("") }
    var email by emailState
    var password by passwordState
    var name by nameState
    var whatsapp by whatsappState
    var tiktokId by tiktokIdState
    var confirm by confirmState
    var register by remember { mutableStateOf(false) }
    // `busy` and `error` are held as `MutableState` objects, not delegated vars, so the local
    // `act` coroutine can write `.value` on them directly.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Jalankan aksi backend: tandai sibuk, kosongkan error, tampilkan pesan bila gagal.
    fun act(block: suspend () -> Unit): Job = scope.launch {
        busy.value = true
        error.value = ""
        runCatching { block() }.onFailure { error.value = it.message ?: "Gagal" }
        busy.value = false
    }

    // Form menyesuaikan login/daftar, tanpa banner/alert pada tampilan kartu.
    Slab(tint = com.velveria.live.ui.theme.accent) {
        Label(if (register) "Daftar akun" else "Masuk")
        if (register) {
            // An empty field counts as valid here, so red error styling only shows once the user
            // types. `canRegister` below still demands a real match, so an empty username is not
            // flagged but keeps the button disabled.
            val usernameValid = name.isEmpty() || AccountRepo.USERNAME.matches(name)
            val emailValid = email.isEmpty() || AccountRepo.EMAIL.matches(email)
            val whatsappValid = whatsapp.isEmpty() || AccountRepo.validWa(whatsapp)
            val tiktokValid = tiktokId.isEmpty() || AccountRepo.TIKTOK.matches(tiktokId)
            val passwordValid = password.isEmpty() || password.length >= 6
            val confirmValid = confirm.isEmpty() || confirm == password
            // Input goes through `cleanUsername` before it is stored, so the state always holds
            // the cleaned text. While valid, the error slot shows the format hint.
            Field("Username", name, { name = AccountRepo.cleanUsername(it) }, placeholder = "nama_gamer",
                error = if (usernameValid) "Huruf kecil, angka, titik, garis bawah (3–24)" else "Minimal 3 karakter",
                isError = !usernameValid)
            Field("Email", email, { email = it.trim() }, keyboard = KeyboardType.Email, placeholder = "nama@email.com",
                error = if (emailValid) null else "Email tidak valid",
                isError = !emailValid)
            // Keeps only digits and '+', capped at 16 characters. For example, "0812-3456 7890" is
            // stored as "081234567890".
            Field("Nomor WhatsApp", whatsapp, { whatsapp = it.filter { c -> c.isDigit() || c == '+' }.take(16) },
                keyboard = KeyboardType.Phone, placeholder = "081234567890",
                error = if (whatsappValid) "Untuk info akun & pembayaran" else "Nomor tidak valid",
                isError = !whatsappValid)
            // When valid, the hint gets a preview appended. For example, tiktokId "abc" shows
            // "Huruf kecil semua, tanpa spasi, tanpa @ → @abc".
            Field("ID TikTok", tiktokId, { tiktokId = AccountRepo.cleanTikTok(it) }, placeholder = "nama_tiktok",
                error = if (tiktokValid) "Huruf kecil semua, tanpa spasi, tanpa @" + if (tiktokId.isNotEmpty()) " → @$tiktokId" else "" else "ID TikTok tidak valid",
                isError = !tiktokValid)
            Field("Password", password, { password = it }, password = true,
                error = if (passwordValid) null else "Minimal 6 karakter",
                isError = !passwordValid)
            Field("Konfirmasi password", confirm, { confirm = it }, password = true,
                error = if (confirmValid) null else "Password tidak sama",
                isError = !confirmValid)
            // Unlike the per-field flags, every rule must hold with non-empty input: all four
            // patterns match, the password has at least 6 characters, and the confirmation is
            // equal to it.
            val canRegister = AccountRepo.USERNAME.matches(name) &&
                    AccountRepo.EMAIL.matches(email) &&
                    AccountRepo.validWa(whatsapp) &&
                    AccountRepo.TIKTOK.matches(tiktokId) &&
                    password.length >= 6 &&
                    confirm == password
            // Disabled while busy, so a second tap cannot start a parallel register request.
            ActionButton(
                if (busy.value) "Memproses…" else "Daftar",
                Modifier.fillMaxWidth(),
                enabled = !busy.value && canRegister,
                onClick = { act { registerFromAuthForm(nameState, emailState, whatsappState, tiktokIdState, passwordState, confirmState) } },
            )
        } else {
            // In login mode the `email` state holds either a username or an email. The same state
            // is used in register mode, so toggling modes keeps what was typed.
            Field("Username atau email", email, { email = it.trim() }, placeholder = "nama_gamer")
            Field("Password", password, { password = it }, password = true)
            ActionButton(
                if (busy.value) "Memproses…" else "Masuk",
                Modifier.fillMaxWidth(),
                enabled = !busy.value && email.isNotBlank() && password.isNotBlank(),
                onClick = { act { loginFromAuthForm(emailState, passwordState) } },
            )
        }
        // Toggling the mode also clears any error from the previous mode. Field contents are kept.
        Text(
            text = if (register) "Sudah punya akun? Masuk" else "Belum punya akun? Daftar",
            fontSize = 13.sp,
            color = com.velveria.live.ui.theme.accent,
            modifier = Modifier.padding(top = 4.dp).clickable { register = !register; error.value = "" },
        )
        if (error.value.isNotBlank()) Text(error.value, color = coral, fontSize = 13.sp)
    }
}

@Composable
fun AccountSection() {
    val st by app.store.state.collectAsState()
    // `acc` is the loaded account or null. Its null state decides below whether the form or the
    // account details are shown.
    val acc by app.account.account.collectAsState()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // `packages` stays empty until the first successful load, so the package list renders nothing
    // before then.
    val packages = remember { mutableStateOf<List<PackageInfo>>(emptyList()) }
    // `pendingOrder` holds the order id of a payment in progress. While it is non-null, the waiting
    // card is shown.
    val pendingOrder = remember { mutableStateOf<String?>(null) }
    val couponState = remember { mutableStateOf("") }
    val couponInfoState = remember { mutableStateOf("") }
    var couponCode by couponState
    val couponInfo by couponInfoState

    // Jalankan aksi akun: tandai sibuk, kosongkan error, tampilkan pesan bila gagal.
    fun act(block: suspend () -> Unit): Job = scope.launch {
        busy.value = true
        error.value = ""
        runCatching { block() }.onFailure { error.value = it.message ?: "Gagal" }
        busy.value = false
    }

    // Fitur akun butuh backend; tanpa backend tampilkan instruksi konfigurasi.
    if (st.backendUrl.isBlank()) {
        Slab(tint = com.velveria.live.ui.theme.amber) {
            Text(
                "Atur URL backend di profil ini (kolom ⚙ URL backend). Lalu daftar / masuk dengan username atau email.",
            )
        }
        return
    }

    // Keyed on the token, this runs on first composition and again whenever login or logout
    // changes the token. A refresh failure is shown as an error, while a failed package load
    // leaves the previous list unchanged.
    LaunchedEffect(st.backendToken) {
        runCatching { app.account.refresh() }.onFailure { error.value = it.message ?: "Gagal memuat akun" }
        runCatching { packages.value = app.account.packages() }
    }

    // `acc` is copied into a local val so it can be smart-cast to non-null after the check.
    val me = acc
    if (me == null) {
        // With no token the sign-in form is shown inline. With a token but no account, a loading
        // hint or the refresh error with a retry button is shown.
        if (st.backendToken.isBlank()) AuthForm()
        else Slab {
            Hint(if (error.value.isBlank()) "Memuat akun…" else error.value)
            if (error.value.isNotBlank()) GhostButton("Coba lagi", onClick = { act { refreshAccount() } })
        }
        return
    }

    // Status paket
    Slab(tint = if (me.active) com.velveria.live.ui.theme.accent else com.velveria.live.ui.theme.amber) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(me.name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // The role is appended only when it is something other than "user".
                Hint(me.email + if (me.role != "user") " · ${me.role}" else "")
            }
            Text(
                me.packageName?.uppercase() ?: "TANPA PAKET",
                color = if (me.active) com.velveria.live.ui.theme.accent else com.velveria.live.ui.theme.amber,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
            )
        }
        // Hour-based packages are checked first, then unlimited, then date expiry. For example,
        // hoursMs 5,400,000 gives 90 minutes, shown as "1 jam 30 menit".
        if (me.active && me.usesHours) {
            val totalMin = me.hoursMs / 60000L
            Text(
                "Pro per jam: sisa ${totalMin / 60L} jam ${totalMin % 60L} menit (berkurang hanya saat live)",
                color = com.velveria.live.ui.theme.accent,
                fontSize = 13.sp,
            )
        } else if (me.active && me.unlimited) {
            Text("Aktif · Unlimited (tanpa batas waktu)", color = com.velveria.live.ui.theme.accent, fontSize = 13.sp)
        } else if (me.active) {
            // `expiresAt` is treated as epoch milliseconds and formatted with the Indonesian
            // locale.
            val exp = SimpleDateFormat("d MMM yyyy, HH:mm", Locale("id")).format(Date(me.expiresAt))
            Text("Aktif sampai $exp", color = com.velveria.live.ui.theme.accent, fontSize = 13.sp)
        } else {
            Text("Belum ada paket aktif — pilih paket di bawah.", color = com.velveria.live.ui.theme.amber, fontSize = 13.sp)
        }
        // ID TikTok terdaftar pada akun.
        if (me.tiktokUniqueId.isNotBlank()) {
            Hint("ID TikTok: @${me.tiktokUniqueId}" + if (me.tiktokLocked) " 🔒 (hanya admin yang bisa mengganti)" else "")
        }
        // The TikTok ID can be edited only on an active package whose ID is not locked.
        if (me.active && !me.tiktokLocked) {
            // Keyed on the account's ID, so the field resets to the server value whenever a
            // refresh brings a different ID.
            var tiktokField by remember(me.tiktokUniqueId) { mutableStateOf(me.tiktokUniqueId) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("ID TikTok paket", tiktokField, { tiktokField = it.trim() }, Modifier.weight(1f),
                    placeholder = "nama_tiktok")
                GhostButton("Simpan", onClick = { act { app.account.setTikTok(tiktokField) } })
            }
            // Warns before saving when the package's `lockUniqueId` feature flag is on, since
            // saving would lock the ID.
            if (me.flag("lockUniqueId")) {
                Hint("⚠ Paket ini mengunci ID TikTok setelah disimpan. Pastikan benar.")
            }
        }
        GhostButton("Muat ulang", onClick = { act { refreshAccount() } })
        if (error.value.isNotBlank()) Text(error.value, color = coral, fontSize = 13.sp)
    }

    val orderId = pendingOrder.value
    if (orderId != null) {
        Slab(tint = com.velveria.live.ui.theme.amber) {
            PaymentCheckSlab(orderId, scope, ctx, error, pendingOrder, busy)
            Text("Menunggu pembayaran… paket akan aktif otomatis setelah lunas.", color = com.velveria.live.ui.theme.amber, fontSize = 13.sp)
            // Cancelling only clears the local order and hides this card. No backend call is made.
            GhostButton("Batal", onClick = { pendingOrder.value = null })
        }
    }

    VoucherCard()
    Label("Pilih paket")
    // The code is stored trimmed and uppercased. Any `checkVoucher` result appears in the field's
    // error slot, and a blank result hides it.
    Field("Kode voucher teman (opsional)", couponCode, { couponCode = it.trim().uppercase() },
        placeholder = "KODEVOUCHER", error = couponInfo.ifBlank { null })
    // The check button appears only once the code has at least 4 characters. The same code is also
    // sent to `checkout` when buying.
    if (couponCode.length >= 4) {
        GhostButton("Cek voucher", onClick = { act { loadVoucherInfo(couponState, couponInfoState) } })
    }
    // Daftar paket
    for (pkg in packages.value) {
        // A package is current only if the account is active and the codes match. This highlights
        // the border and changes the button to "Perpanjang".
        val isCurrent = me.active && me.packageCode == pkg.code
        Column(
            Modifier.fillMaxWidth()
                .border(1.dp, if (isCurrent) com.velveria.live.ui.theme.accent else com.velveria.live.ui.theme.line, RoundedCornerShape(10.dp))
                .padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(pkg.name, fontSize = 17.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                if (pkg.purchasable) {
                    Text(LiveEvent.formatRupiah(pkg.price), color = com.velveria.live.ui.theme.accent, fontWeight = FontWeight.Bold)
                    // Counts as unlimited only if the feature is a JSON boolean true. A missing or
                    // non-boolean value shows the duration in days.
                    val unlm = pkg.features["unlimited"]?.jsonPrimitive?.booleanOrNull == true
                    Text(if (unlm) " / unlimited" else " / ${pkg.duration_days} hari", color = muted, fontSize = 12.sp)
                } else {
                    Text("Khusus mitra", color = muted, fontWeight = FontWeight.Bold)
                }
            }
            if (pkg.description.isNotBlank()) Hint(pkg.description)
            // Unknown keys are dropped, true shows "✓ label", false is hidden, and any other value
            // is prefixed to the label. For example, maxDestinations 3 gives "3 tujuan
            // multistream" and tts true gives "✓ TTS".
            val features = pkg.features.entries.mapNotNull { (key, value) ->
                val label = featureLabel[key] ?: return@mapNotNull null
                val prim = value.jsonPrimitive
                when {
                    prim.booleanOrNull == true -> "✓ $label"
                    prim.booleanOrNull == false -> null
                    else -> "${prim.content} $label"
                }
            }
            Text(features.joinToString("   "), fontSize = 12.sp, lineHeight = 18.sp)
            // Packages that are not for sale show a note instead of a buy button.
            if (!pkg.purchasable) {
                Hint(
                    if (isCurrent) "Aktif — diperpanjang oleh admin."
                    else "Tidak dijual. Diaktifkan oleh admin/superadmin — hubungi admin Velveria.",
                )
            } else {
                ActionButton(
                    if (isCurrent) "Perpanjang" else "Beli ${pkg.name}",
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    onClick = {
                        act {
                            // The order's id is stored to show the waiting card, and its payment
                            // page is opened with ACTION_VIEW. If ordering throws, `act` shows the
                            // error and `pendingOrder` stays as it was.
                            orderPackage(pkg, ctx, couponState, pendingOrder)
                        }
                    },
                )
            }
        }
    }
    Hint("Pembayaran diproses Midtrans (QRIS, e-wallet, virtual account, kartu). Paket aktif otomatis setelah lunas.")
}

/**
 * Kartu "Voucher Anda": tampilkan kode referral + tombol Bagikan, ringkasan stok/komisi, dan
 * toggle opt-in "tampil di Live now". Data voucher dimuat sekali saat kartu dibuka.
 */
@Composable
private fun VoucherCard() {
    val ctx = LocalContext.current
    val voucher = remember { mutableStateOf<AccountRepo.Voucher?>(null) }
    // Loads once per entry into composition. On failure the value stays null, so the card keeps
    // showing "Memuat…".
    LaunchedEffect(Unit) { voucher.value = runCatching { app.account.voucher() }.getOrNull() }
    val st by app.store.state.collectAsState()
    val scope = rememberCoroutineScope()
    Slab {
        Label("Voucher Anda")
        val v = voucher.value
        if (v == null) {
            Hint("Memuat…")
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(v.code, modifier = Modifier.weight(1f), color = com.velveria.live.ui.theme.accent,
                    fontSize = 20.sp, fontWeight = FontWeight.Black)
                // Shares the voucher code and discount as plain text through the system chooser.
                GhostButton("Bagikan", onClick = {
                    ctx.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT,
                                "Pakai kode ${v.code} untuk potongan ${v.discount}% paket Velveria Live!"),
                        "Bagikan voucher"))
                })
            }
            // The remaining uses are `maxUses` minus `uses`. For example, maxUses 10 and uses 3
            // gives "7 dari 10".
            Hint("${v.maxUses - v.uses} dari ${v.maxUses} pemakaian tersisa · pembeli hemat " +
                    "${v.discount}% · Anda dapat ${v.commissionPct}% komisi")
            Text("Saldo komisi: ${LiveEvent.formatRupiah(v.commission)}", fontSize = 14.sp)
            Hint("Penarikan ke bank / e-wallet diatur admin.")
        }
        // The toggle reads from the local store, not the voucher. This lets it render and change
        // even while the voucher is still loading.
        ToggleRow(
            "Tampilkan live saya di daftar Live now",
            st.live.showInLiveNow,
            onChange = { on ->
                app.store.edit { it.copy(live = it.live.copy(showInLiveNow = on)) }  // optimistik
                scope.launch { saveShowLive(on) }
            },
        )
    }
}
