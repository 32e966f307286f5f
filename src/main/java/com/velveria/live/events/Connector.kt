package com.velveria.live.events

import com.velveria.live.data.ConnectionConfig
import com.velveria.live.data.Platform
import com.velveria.live.overlay.MediaHub
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Satu relay per sumber. Menambahkan ketahanan:
 * - Koneksi yang BERHASIL lalu putus = tersambung lumrah (waktu tunggu SELALU mulai dari bawah).
 * - Koneksi gagal/error berturut-turut pakai backoff 1→15 detik, dan SELALU dicoba lagi
 *   tiap 15 detik. Tubuh connector cukup MELEMPAR error saat gagal — tanpa peduli mau
 *   retry atau tidak.
 * - Error permanen (FatalConnError) tampil JELAS dan BERHENTI.
 */
abstract class Connector(
    val platform: Platform,
    protected val hub: EventHub,
) {
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val _status = MutableStateFlow(ConnStatus())
    val status: StateFlow<ConnStatus> = _status.asStateFlow()

    protected var config = ConnectionConfig(platform)
    @Volatile
    private var wasOn = false

    /** Satu putaran koneksi: nyala → baca event (suspend, sampai putus) → lempar error kalau gagal. */
    @Throws(FatalConnError::class, IOException::class)
    protected abstract suspend fun run()

    /** Panggil ketika koneksi sudah benar-benar tersambung. */
    protected fun connected(msg: String = "Terhubung") = setStatus(ConnState.ON, msg)

    fun start(cfg: ConnectionConfig) {
        stop()
        config = cfg
        job = scope.launch {
            var fails = 0
            var backoff = 1000L
            while (isActive) {
                var err: Throwable? = null
                setStatus(ConnState.CONNECTING, "Menghubungkan…")
                wasOn = false
                try {
                    run()
                } catch (e: Throwable) {
                    err = e
                }
                if (!isActive) break
                if (wasOn) { fails = 0; backoff = 1000L }   // sempat nyala: reset, mulai dari bawah
                when (err) {
                    is FatalConnError -> {
                        setStatus(ConnState.ERROR, err.message ?: "Gagal")
                        break
                    }
                    is RetryLater -> {
                        setStatus(err.state, err.message ?: "")
                        fails = 0; backoff = 1000L
                        delay(err.delayMs)
                    }
                    else -> {
                        fails++
                        val why = err?.message?.takeIf { it.isNotBlank() } ?: "jaringan"
                        if (fails < 3) setStatus(ConnState.CONNECTING, "Terputus ($why) — menyambung ulang…")
                        else setStatus(ConnState.ERROR, "Gagal tersambung ($why) — dicoba lagi tiap ${backoff / 1000}")
                        delay(backoff)
                        backoff = (backoff * 2).coerceAtMost(15_000L)
                    }
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        onStop()
        setStatus(ConnState.OFF, "")
    }

    protected open fun onStop() {}

    protected fun setStatus(s: ConnState, msg: String) {
        if (s == ConnState.ON) wasOn = true
        _status.value = _status.value.copy(state = s, message = msg)
    }

    protected fun emit(e: LiveEvent) {
        _status.value = _status.value.copy(received = _status.value.received + 1)
        if (e.avatar.isNotBlank()) MediaHub.remoteImage(e.avatar)
        if (e.giftImage.isNotBlank()) MediaHub.remoteImage(e.giftImage)
        hub.emit(e)
    }

    val isRunning get() = job?.isActive == true
}
