package dev.solmedor.app.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import dev.solmedor.core.flow.FoundTv
import java.net.Inet4Address
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds TVs on the Wi-Fi by the ADB services they announce over mDNS: wireless debugging's connect
 * and pairing ports, and the legacy port. Services of one address are merged into one [FoundTv].
 */
class Discovery(private val context: Context, private val log: (String) -> Unit) {

    /**
     * Cold: each collection runs its own search and holds a multicast lock while it does; cancelling
     * it stops the search and releases the lock. Each change to a TV is emitted again, whole.
     */
    fun scan(): Flow<FoundTv> = callbackFlow {
        val nsd = context.getSystemService(NsdManager::class.java)!!
        val lock = context.applicationContext.getSystemService(WifiManager::class.java)
            ?.createMulticastLock("solmedor-scan")?.apply { setReferenceCounted(false); acquire() }
        val found = Channel<Pair<String, NsdServiceInfo>>(Channel.UNLIMITED)
        val listeners = TYPES.map { type -> listener(type) { found.trySend(type to it) } }
        TYPES.zip(listeners).forEach { (type, l) -> nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l) }
        launch {
            val tvs = HashMap<String, FoundTv>()
            // One resolve at a time: older NsdManagers refuse a second while one runs.
            for ((type, info) in found) {
                val s = resolve(nsd, info) ?: continue
                val host = ipv4(s) ?: continue
                log("mdns $type ${s.serviceName} $host:${s.port}")
                val tv = tvs[host] ?: FoundTv(host, name = s.serviceName)
                tvs[host] = when (type) {
                    LEGACY -> tv.copy(legacyOpen = true)
                    CONNECT -> tv.copy(tlsPort = s.port)
                    else -> tv.copy(pairPort = s.port)
                }
                send(tvs.getValue(host))
            }
        }
        awaitClose {
            listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
            lock?.release()
        }
    }

    private fun listener(type: String, onFound: (NsdServiceInfo) -> Unit) = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) = onFound(info)
        override fun onServiceLost(info: NsdServiceInfo) {}
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = log("mdns $type failed to start: $errorCode")
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }

    @Suppress("DEPRECATION")
    private suspend fun resolve(nsd: NsdManager, info: NsdServiceInfo): NsdServiceInfo? = withTimeoutOrNull(RESOLVE_MS) {
        suspendCancellableCoroutine { c ->
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onServiceResolved(s: NsdServiceInfo) {
                    if (c.isActive) c.resume(s)
                }

                override fun onResolveFailed(s: NsdServiceInfo, errorCode: Int) {
                    log("mdns resolve ${s.serviceName} failed: $errorCode")
                    if (c.isActive) c.resume(null)
                }
            })
        }
    }

    @Suppress("DEPRECATION")
    private fun ipv4(s: NsdServiceInfo): String? =
        (if (Build.VERSION.SDK_INT >= 34) s.hostAddresses.firstOrNull { it is Inet4Address } else s.host as? Inet4Address)
            ?.hostAddress

    private companion object {
        const val LEGACY = "_adb._tcp"
        const val CONNECT = "_adb-tls-connect._tcp"
        const val PAIRING = "_adb-tls-pairing._tcp"
        val TYPES = listOf(LEGACY, CONNECT, PAIRING)
        const val RESOLVE_MS = 5_000L
    }
}
