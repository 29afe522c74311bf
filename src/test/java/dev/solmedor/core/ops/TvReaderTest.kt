/*
 * Checks that TvReader.snapshot reads the TV's identity, current home, available memory,
 * installed, disabled and live-protected packages. It also checks that a backup survives a JSON
 * round trip, and that reading still works when plain getprop prints nothing.
 */
package dev.solmedor.core.ops

import dev.solmedor.core.lists.TvInfo
import dev.solmedor.core.testing.FakeTv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TvReaderTest {

    @Test
    fun `snapshot reads a Google TV and its backup survives JSON`() = runBlocking {
        val tv = FakeTv.googleTv()
        val snap = TvReader.snapshot(tv)
        assertEquals(TvInfo("Smart TV Pro", "G05", "G05_4K_US", "TCL", "TCL", 30, "11", "TCLG05TEST01"), snap.info)
        assertEquals("com.google.android.apps.tv.launcherx/.MainActivity", snap.home)
        assertEquals(620_000L, snap.memAvailableKb)
        assertTrue(snap.disabled.isEmpty() && "com.tcl.guard" in snap.installed)
        assertTrue(snap.liveProtected.containsAll(setOf("com.google.android.leanback.ime", "com.tcl.tvinput")))

        tv.disabled += "com.tcl.guard"
        // The backup reads the disabled list from the TV again rather than from the snapshot, so
        // com.tcl.guard, disabled after the snapshot, appears.
        val backup = TvReader.backup(tv, snap, 42L)
        assertEquals(listOf("com.tcl.guard"), backup.disabled)
        assertEquals(backup, Backup.fromJson(backup.toJson()))

        // A TV whose plain getprop prints nothing is still read key by key.
        tv.getpropBroken = true
        assertEquals(snap.info, TvReader.snapshot(tv).info)
    }
}
