/*
 * Probes the phone's RAM, core count and best H.264 and H.265 encoders into a profile, ranks it as
 * a phone class, and clamps the user's live settings to what those encoders report they can do.
 * get() caches the first probe() result. recommendation() picks a starting setting by class.
 * resolve() settles resolution and fps first, then codec against the final size, then bitrate,
 * collecting one note per downgrade. network() and thermal() are separate probes of the current
 * connection and thermal state and do not use the profile.
 */
package com.velveria.live.stream

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.PowerManager
import com.velveria.live.data.Codec
import com.velveria.live.data.Destination
import com.velveria.live.data.LiveSettings
import com.velveria.live.data.Platform

/**
 * Profil kemampuan HP. Setiap parameter stream di-clamp berdasarkan
 * KEMAMPUAN NYATA HP (RAM, core, encoder hardware); HP low-end otomatis
 * di-downgrade ke setting yang paling ringan.
 */
class DeviceProfile private constructor(
    val totalRamMb: Long,
    val freeRamMb: Long,
    val cores: Int,
    val avc: EncoderInfo?,
    val hevc: EncoderInfo?,
    val phoneClass: PhoneClass,
    val soc: String,
) {
    val ramGb: Float get() = totalRamMb / 1024f
    val hasHardwareEncoder: Boolean get() = avc?.hardware == true

    /**
     * Either condition alone gives "tinggi": for example, 8 GB total with 1200 MB free is high
     * risk, and 6 GB total with 2000 MB free is "sedang".
     */
    val memoryRisk: String get() = when {
        freeRamMb < 1500L || totalRamMb < 4L * 1024 -> "tinggi"
        freeRamMb < 3000L -> "sedang"
        else -> "rendah"
    }

    val summary: String get() = buildString {
        append("Kelas ${phoneClass.label} · RAM ${"%.1f".format(ramGb)} GB · $cores core")
        append(if (hasHardwareEncoder) " · encoder hardware" else " · tanpa encoder video hardware")
        if (hevc?.hardware == true) append(" · H.265")
    }

    // ─── Rekomendasi awal ────────────────────────────────────────────────────
    fun recommendation(): Recommendation = when (phoneClass) {
        // The light class gets 720p30 at 2500 kbps without any encoder check.
        PhoneClass.LIGHT -> Recommendation(720, 30, 2_500)
        PhoneClass.MID -> {
            // A null encoder makes the comparison false, so a phone without AVC falls back to 720p
            // at 3000 kbps.
            val ok = avc?.supports(1920, 1080, 30) == true
            if (ok) Recommendation(1080, 30, 4_500) else Recommendation(720, 30, 3_000)
        }
        PhoneClass.HIGH -> {
            val ok60 = avc?.supports(1920, 1080, 60) == true
            if (ok60) Recommendation(1080, 60, 6_000) else Recommendation(1080, 30, 5_000)
        }
    }

    // ─── CLAMP setting user terhadap kemampuan HP ────────────────────────────
    fun resolve(ls: LiveSettings, dests: List<Destination>): ResolvedVideo {
        // Notes are appended in the order the checks run, and the caller receives them in that
        // order.
        val notes = mutableListOf<String>()
        var res = ls.resolution
        var fps = ls.fps

        // Clamp ke encoder nyata HP (bukan platform).
        avc?.let { enc ->
            if (fps == 60 && !enc.supports(sizeFor(res).first, sizeFor(res).second, 60)) {
                // Lower resolutions are tried from 1080 down, and the first that supports 60 fps
                // wins. For example, 1080p60 is unsupported but 720p60 is supported, so the
                // resolution becomes 720 and 60 fps is kept. If none fits, fps drops to 30 and the
                // resolution stays.
                val fit = listOf(1080, 720, 480).filter { it < res }
                    .firstOrNull { enc.supports(sizeFor(it).first, sizeFor(it).second, 60) }
                if (fit != null) { notes += "60 fps hanya sanggup di ${fit}p — resolusi diturunkan"; res = fit }
                else { notes += "Encoder HP ini maks. 30 fps"; fps = 30 }
            }
            // The loop then steps down until the encoder accepts the resolution at the current
            // fps. 480 is accepted without a check, so the loop always ends.
            while (res > 480 && !enc.supports(sizeFor(res).first, sizeFor(res).second, fps)) {
                // Any resolution above 720, such as 1080, goes straight to 720. Anything at 720 or
                // below goes to 480.
                val next = if (res > 720) 720 else 480
                notes += "Encoder tidak mendukung ${res}p — memakai ${next}p"; res = next
            }
        }

        // ─── Codec: H.265 hanya bila semua tujuan menerima ──────────────────
        val allHevc = dests.isNotEmpty() && dests.all { it.platform in HEVC_OK }
        // H.265 hanya kalau belum pernah macet DAN encoder HW HEVC HP ini ada
        // serta mendukung resolusi+fps terakhir.
        val hevcTarget = sizeFor(res)
        // This runs after clamping, so the HEVC check uses the final resolution and fps. A
        // recorded H.265 failure blocks HEVC whatever the encoder reports.
        val hasHevcHw = !ls.h265Failed &&
            hevc?.let { it.hardware && it.supports(hevcTarget.first, hevcTarget.second, fps) } == true

        // Encoder H.265 pernah macet di HP ini → beri tahu bahwa H.264 dipakai.
        if (ls.h265Failed && ls.codec != Codec.H264) {
            notes += "Encoder H.265 HP ini pernah macet — memakai H.264 (lebih stabil)"
        }

        // AUTO also avoids H.265 on the light class, while an explicit H265 choice skips that
        // class check. An empty destination list makes allHevc false, so the result is H.264.
        val codec = when (ls.codec) {
            Codec.AUTO -> if (hasHevcHw && allHevc && phoneClass != PhoneClass.LIGHT) Codec.H265 else Codec.H264
            Codec.H265 -> if (hasHevcHw && allHevc) Codec.H265
                          else {
                              notes += if (!hasHevcHw) "Encoder H.265 hardware tidak ada — memakai H.264"
                                       else "Salah satu tujuan hanya mendukung H.264"
                              Codec.H264
                          }
            Codec.H264 -> Codec.H264
        }
        // The else branch covers the case where every destination accepts HEVC but the hardware
        // check failed or the phone is in the light class.
        if (ls.codec == Codec.AUTO) notes += when {
            codec == Codec.H265 -> "Otomatis: H.265 (semua tujuan menerima)"
            !allHevc -> "Otomatis: H.264 (menyesuaikan tujuan yang dipilih)"
            else -> "Otomatis: H.264 (encoder H.265 tidak cukup kuat)"
        }

        // ─── Batas bitrate per resolusi & fps ───────────────────────────────
        val maxBitrateByResolution = when (res) {
            // For example, 8000 kbps at 1080p30 is capped to 6500 kbps. 480p, and any other
            // resolution, is capped at 2500 kbps.
            720 -> if (fps == 60) 6000 else 4500
            1080 -> if (fps == 60) 9000 else 6500
            else -> 2500
        }
        // The value is only lowered, so a bitrate under the cap passes through unchanged.
        val bitrate = ls.bitrateKbps.coerceAtMost(maxBitrateByResolution)
        if (bitrate < ls.bitrateKbps) notes += "Bitrate dibatasi ${maxBitrateByResolution} kbps untuk ${res}p"

        // This note is independent of the codec choice and is added whenever no hardware AVC
        // encoder was found.
        if (!hasHardwareEncoder) notes += "Tanpa encoder hardware: encoder software lebih berat"

        return ResolvedVideo(codec, res, fps, bitrate, hasHardwareEncoder, notes)
    }

    companion object {
        /**
         * Width uses integer division, so 720 gives 1280x720, 1080 gives 1920x1080 and 480 gives
         * 853x480.
         */
        private fun sizeFor(res: Int) = Pair(res * 16 / 9, res)
        /**
         * These are the only destinations treated as accepting H.265. A single other platform
         * among the destinations forces H.264.
         */
        val HEVC_OK = setOf(Platform.YOUTUBE, Platform.CUSTOM)

        @Volatile private var cached: DeviceProfile? = null
        /**
         * The cached profile is never refreshed, so freeRamMb and the encoders reflect the first
         * probe for the life of the process.
         */
        fun get(ctx: Context): DeviceProfile = cached ?: probe(ctx).also { cached = it }

        fun probe(ctx: Context): DeviceProfile {
            val am = ctx.getSystemService(ActivityManager::class.java)
            val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            val cores = Runtime.getRuntime().availableProcessors()
            val avc = bestEncoder(MediaFormat.MIMETYPE_VIDEO_AVC)
            val hevc = bestEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC)
            // This converts bytes to whole megabytes. The fraction is dropped.
            val totalMb = mem.totalMem / (1024 * 1024)

            // High-end WAJIB lolos SEMUA: RAM tinggi + core banyak +
            // encoder H.264 hardware + encoder H.265 hardware.
            val phoneClass = when {
                // Failing any one of these makes the phone light. High needs all of them. For
                // example, 6 GB, 8 cores and a hardware AVC encoder without hardware HEVC give the
                // mid class.
                totalMb < 4600 || cores <= 4 || avc?.hardware != true -> PhoneClass.LIGHT
                totalMb >= 7500 && cores >= 8 && hevc?.hardware == true -> PhoneClass.HIGH
                else -> PhoneClass.MID
            }
            val soc = if (android.os.Build.VERSION.SDK_INT >= 31)
                "${android.os.Build.SOC_MANUFACTURER} ${android.os.Build.SOC_MODEL}"
            else android.os.Build.HARDWARE
            // Free RAM is a snapshot taken from availMem at probe time.
            return DeviceProfile(totalMb, mem.availMem / (1024 * 1024), cores, avc, hevc, phoneClass, soc)
        }

        /**
         * Encoders whose capabilities throw or lack video capabilities are skipped. The first
         * hardware encoder in list order is preferred, then the first software one, and the result
         * is null when none remain.
         */
        private fun bestEncoder(mime: String): EncoderInfo? {
            // Encoder hardware diutamakan. Sejak API 29 pakai isHardwareAccelerated; di bawah
            // itu heuristik prefix nama (c2.android./OMX.google. = software).
            val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos.filter { it.isEncoder && mime in it.supportedTypes }
                .mapNotNull { ci ->
                    val vc = runCatching { ci.getCapabilitiesForType(mime).videoCapabilities }.getOrNull()
                        ?: return@mapNotNull null
                    val hw = if (android.os.Build.VERSION.SDK_INT >= 29) ci.isHardwareAccelerated
                             else !ci.name.startsWith("OMX.google.") && !ci.name.startsWith("c2.android.")
                    EncoderInfo(mime, ci.name, hw, vc)
                }
            return encoders.firstOrNull { it.hardware } ?: encoders.firstOrNull()
        }

        // Deteksi jenis jaringan aktif.
        @Suppress("DEPRECATION")
        fun network(ctx: Context): String {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // A missing active network and missing capabilities both report "Tanpa jaringan".
            val net = cm.activeNetwork ?: return "Tanpa jaringan"
            val caps = cm.getNetworkCapabilities(net) ?: return "Tanpa jaringan"
            val base = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    // Wi-Fi: tampilkan band (2.4/5 GHz) + RSSI kalau bisa.
                    val info: WifiInfo? = runCatching {
                        ctx.applicationContext.getSystemService(WifiManager::class.java).connectionInfo
                    }.getOrNull()
                    // Frequency is in MHz. When the Wi-Fi info cannot be read it becomes 0, which
                    // yields the plain "Wi-Fi" label.
                    val freq = runCatching { info?.frequency ?: 0 }.getOrDefault(0)
                    val rssi = runCatching { info?.rssi ?: 0 }.getOrDefault(0)
                    val band = when { freq >= 4900 -> "Wi-Fi 5 GHz"; freq in 2400..2500 -> "Wi-Fi 2.4 GHz"; else -> "Wi-Fi" }
                    // RSSI is shown only when it is between -127 and -1 dBm, so the 0 fallback is
                    // hidden.
                    band + (if (rssi in -127..-1) " · $rssi dBm" else "")
                }
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Data seluler"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> "Jaringan lain"
            }
            // The VPN suffix is added on top of the underlying transport label, for example "Data
            // seluler · VPN".
            return base + if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) " · VPN" else ""
        }

        // Status termal (0 = NONE); di bawah API 29 selalu 0.
        fun thermal(ctx: Context): Int =
            if (android.os.Build.VERSION.SDK_INT >= 29)
                /**
                 * The platform's current thermal status is returned unchanged. Higher values mean
                 * a hotter state.
                 */
                ctx.getSystemService(PowerManager::class.java).currentThermalStatus
            else PowerManager.THERMAL_STATUS_NONE
    }
}
