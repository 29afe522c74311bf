/*
 * Drives Discovery's NSD scan through Robolectric's NsdManager shadow. The test plays the TV's
 * part by calling the registered discovery and resolve listeners by hand. The scan runs as a
 * coroutine on the same runBlocking thread as the test, so announce yields until the scan has
 * registered each listener before calling it. Found TVs go into an unlimited channel that the test
 * reads in order. Cancelling the scan must unregister discovery.
 */
package dev.solmedor.app.net

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dev.solmedor.core.flow.FoundTv
import java.net.InetAddress
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nsd: ShadowNsdManager = Shadow.extract(app.getSystemService(NsdManager::class.java))

    /** The TV announces [type] under [name]; the NSD shadow resolves it to 127.0.0.1:[port]. */
    private suspend fun announce(type: String, name: String, port: Int) {
        // Yields to the scan coroutine until it has registered for this type; single() then
        // requires exactly one listener.
        while (nsd.getDiscoveryListeners(type).isNullOrEmpty()) yield()
        val info = NsdServiceInfo().apply { serviceName = name; serviceType = type }
        nsd.getDiscoveryListeners(type)!!.single().onServiceFound(info)
        // Discovery has to ask to resolve the found service before the resolved address and port
        // are handed back to it.
        while (nsd.getResolveListeners(info).isNullOrEmpty()) yield()
        nsd.getResolveListeners(info)!!.single().onServiceResolved(
            NsdServiceInfo().apply {
                serviceName = name
                serviceType = type
                hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
                this.port = port
            }
        )
    }

    @Test
    fun mergesTheAnnouncedPortsOfOneTvAndStopsWhenCancelled() = runBlocking {
        val found = Channel<FoundTv>(Channel.UNLIMITED)
        // UNLIMITED, so send never suspends, and the collector keeps going even before the test
        // reads.
        val scan = launch { Discovery(app) {}.scan().collect { found.send(it) } }
        announce("_adb-tls-connect._tcp", "adb-G06-x", 37000)
        assertEquals(FoundTv("127.0.0.1", "adb-G06-x", tlsPort = 37000), found.receive())
        // The pairing announcement comes under another name but the same address. The next
        // emission merges its port into the earlier TV, which keeps the first name and TLS port.
        announce("_adb-tls-pairing._tcp", "adb-G06-y", 37001)
        assertEquals(FoundTv("127.0.0.1", "adb-G06-x", tlsPort = 37000, pairPort = 37001), found.receive())
        scan.cancel()
        scan.join()
        // Cancelling and joining the scan must leave no discovery listener registered.
        assertTrue(nsd.getDiscoveryListeners("_adb-tls-connect._tcp").isNullOrEmpty())
    }
}
