package com.velveria.live.overlay

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Camera link on the LAN.
 *
 *  Builds the `/cam` URL of a camera from a typed or scanned address and
 *  discovers camera peers on the local network through NsdManager.
 */
object CamLink {

    const val PORT = 8765
    const val NSD_TYPE = "_raifastcam._tcp."

    data class Peer(val name: String, val url: String)

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers
    private var discovery: NsdManager.DiscoveryListener? = null
    // Held while discovering so that multicast (mDNS) replies are received over Wi-Fi.
    private var multicast: WifiManager.MulticastLock? = null

    /** Normalizes an address (`ip`, `ip:port` or `http://...`) to the camera URL. */
    fun urlFor(input: String): String {
        val s = input.trim().removeSuffix("/")
        return when {
            s.isBlank() -> ""
            s.startsWith("http") -> if (s.endsWith("/cam")) s else "$s/cam"
            s.contains(':') -> "http://$s/cam"        // ip:port -> cam page
            else -> "http://$s:$PORT/cam"
        }
    }

    /** IP LAN deste device. */
    fun localIp(): String = runCatching {
        // First IPv4 of an up, non-loopback interface starting 192., 10. or 172.; empty when none
        // matches or on any exception.
        java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { java.util.Collections.list(it.inetAddresses) }
            .filterIsInstance<java.net.Inet4Address>()
            .map { it.hostAddress ?: "" }
            .firstOrNull { it.startsWith("192.") || it.startsWith("10.") || it.startsWith("172.") }
    }.getOrNull().orEmpty()

    /** Descobre CAM(s) na rede local (NsdManager). */
    fun startDiscovery(ctx: Context) {
        // One discovery at a time; later calls do nothing until stopDiscovery or a start failure
        // clears it.
        if (discovery != null) return
        val nsd = ctx.getSystemService(NsdManager::class.java)
        // MulticastLock p/ o mDNS receber as respostas durante a descoberta.
        multicast = runCatching {
            // Not reference-counted, so one release frees it; if it can't be made, discovery runs
            // without it.
            ctx.applicationContext.getSystemService(WifiManager::class.java)
                ?.createMulticastLock("velveria-cam")?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onServiceFound(s: NsdServiceInfo) {
                runCatching {
                    nsd.resolveService(s, object : NsdManager.ResolveListener {
                        // Another resolve still runs: this service is resolved again shortly.
                        override fun onResolveFailed(si: NsdServiceInfo, er: Int) {
                            if (er == NsdManager.FAILURE_ALREADY_ACTIVE) Handler(Looper.getMainLooper()).postDelayed({ onServiceFound(s) }, 500)
                        }
                        override fun onServiceResolved(si: NsdServiceInfo) {
                            val host = si.host?.hostAddress ?: return
                            val peer = Peer(si.serviceName, "http://$host:${si.port}/cam")
                            // Keyed by service name: a re-resolved service replaces its entry and
                            // moves to the end.
                            _peers.value = (_peers.value.filterNot { it.name == peer.name }) + peer
                        }
                    })
                }
            }
            override fun onServiceLost(s: NsdServiceInfo) {
                _peers.value = _peers.value.filterNot { it.name == s.serviceName }
            }
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) { stopDiscovery(ctx) }
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
        }
        discovery = l
        runCatching { nsd.discoverServices(NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, l); }
            .onFailure { stopDiscovery(ctx) }
    }

    fun stopDiscovery(ctx: Context) {
        discovery?.let {
            runCatching { ctx.getSystemService(NsdManager::class.java).stopServiceDiscovery(it) }
        }
        // Cleared even if stopping threw, so discovery can start again.
        discovery = null
        // Solta o MulticastLock sempre que a descoberta para.
        runCatching { multicast?.release() }
        multicast = null
    }

}
