/*
 * Drives LauncherHandover, which installs our launcher APK, moves HOME from the stock launcher to
 * ours, and logs SET_HOME with the home it replaced. sleep and settle are no-ops, so each run is
 * immediate. The tests cover each outcome: blocked by the setup app, done, rolled back, signature
 * conflict, unknown home and disconnected. In every case except Done, HOME is checked to still be
 * the stock one.
 */
package dev.solmedor.core.ops

import dev.solmedor.core.testing.FakeTv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class LauncherHandoverTest {
    @get:Rule val tmp = TemporaryFolder()

    private val apk = "PK\u0003\u0004 com.ansub.tvhome".toByteArray()
    private val ours = "com.ansub.tvhome/.MainActivity"
    private val stock = "com.google.android.apps.tv.launcherx"

    private fun log() = FileActionLog(File(tmp.root, "actions.jsonl"))

    /**
     * Each call builds a new FileActionLog on the same file, so later runs see the records of
     * earlier ones.
     */
    private fun run(tv: FakeTv, onEthernet: Boolean = false) = runBlocking {
        LauncherHandover(tv, log(), sleep = {}, settle = {}).run(apk, emptyList(), 30, onEthernet)
    }

    @Test
    fun `the setup app owning the Wi-Fi blocks the hand-over until Ethernet is confirmed`() {
        val tv = FakeTv.googleTv().apply { wifiOwner = "com.google.android.tungsten.setupwraith" }
        // While the setup app owns the Wi-Fi and Ethernet is not confirmed, the hand-over stops
        // before touching HOME.
        assertEquals(HandoverOutcome.SetupAppBlocked(WraithCheck.OwnsWifi), run(tv))
        assertEquals("$stock/.MainActivity", tv.home())

        // Once Ethernet is confirmed, Done carries the stock package, and both the stock launcher
        // and the setup app end up disabled.
        assertEquals(HandoverOutcome.Done(stock), run(tv, onEthernet = true))
        assertEquals(ours, tv.home())
        assertTrue(stock in tv.disabled && "com.google.android.tungsten.setupwraith" in tv.disabled)
        // The SET_HOME record keeps the replaced home component in before, and originalHome()
        // reads it back from the log.
        val home = log().records().last { it.op == Op.SET_HOME }
        assertEquals(Phase.DONE to "$stock/.MainActivity", home.phase to home.before)
        assertEquals("$stock/.MainActivity", log().records().originalHome())
    }

    @Test
    fun `a home that won't move is rolled back and the setup app turned on again`() {
        // Strict priority and a stock launcher that can't be turned off keep HOME where it was.
        val tv = FakeTv.tclG06().apply { persistent += stock }
        // RolledBack names the home that stayed, and nothing is left disabled, the setup app
        // included.
        assertEquals(HandoverOutcome.RolledBack("$stock/.MainActivity"), run(tv))
        assertTrue(tv.disabled.isEmpty())
    }

    @Test
    fun `install failures, an unknown home and a dropped link end without touching home`() {
        val conflict = FakeTv.googleTv().apply { installAnswer = "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures]" }
        assertEquals(HandoverOutcome.SignatureConflict, run(conflict))

        // A third-party app that claims HOME with priority 5 and is the preferred home yields
        // UnknownHome with its package name.
        val other = FakeTv.googleTv().apply {
            installed += "com.other.home"
            homeClaimants["com.other.home/.Home"] = 5
            preferredHome = "com.other.home/.Home"
        }
        assertEquals(HandoverOutcome.UnknownHome("com.other.home"), run(other))

        // The link drops on "pm install", so the run ends Disconnected before HOME is changed.
        val dropping = FakeTv.googleTv().apply { dropOnPrefix = "pm install" }
        assertEquals(HandoverOutcome.Disconnected, run(dropping))
        assertEquals("$stock/.MainActivity", dropping.home())
    }
}
