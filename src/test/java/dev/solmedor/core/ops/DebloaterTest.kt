/*
 * Runs Debloater, FileActionLog, Restorer and TvCheck against a FakeTv. Each change is logged as
 * an INTENT record before it is sent and a DONE record after it, in a JSONL file. A fresh log on
 * the same file sees the same records, and offByUs derives from them which packages are still off,
 * which is what Restorer reverses. The tests also cover resuming from an INTENT left open by a
 * dropped link, stopping before any logging when the package list can't be read, and TvCheck
 * reporting what changed after the run.
 */
package dev.solmedor.core.ops

import dev.solmedor.core.testing.FakeTv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class DebloaterTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun logFile() = File(tmp.root, "tvs/TCLG05TEST01/actions.jsonl")

    @Test
    fun `turns apps off, removes one, logs it, and the restorer brings all back`() = runBlocking {
        val tv = FakeTv.googleTv()
        val before = TvReader.snapshot(tv)
        var waited = 0L
        // awaitSave receives its wait in milliseconds; capturing it shows the run asked for
        // exactly SAVE_WAIT_MS.
        val out = Debloater(tv, FileActionLog(logFile()), awaitSave = { waited = it }).run(
            listOf("com.tcl.guard", "com.tcl.ttvs", "com.netflix.ninja", "com.android.vending"),
            before.liveProtected,
            remove = setOf("com.netflix.ninja"),
        )
        assertTrue(out is DebloatOutcome.Finished)
        // Results come back grouped by kind, skipped, then removed, then disabled, not in the
        // order the packages were given; com.android.vending is skipped with a reason and never
        // touched.
        assertEquals(
            listOf(
                PkgResult.Skipped("com.android.vending", "needed by Android"),
                PkgResult.Removed("com.netflix.ninja"),
                PkgResult.Disabled("com.tcl.guard"),
                PkgResult.Disabled("com.tcl.ttvs"),
            ),
            out.results,
        )
        assertEquals(Debloater.SAVE_WAIT_MS, waited)
        assertTrue(tv.disabled.containsAll(listOf("com.tcl.guard", "com.tcl.ttvs")) && "com.netflix.ninja" !in tv.installed)
        // Measured against the memory available before the run; the fake reports a 35 MB gain
        // after these changes.
        assertEquals(35, Finisher.measure(tv, before.memAvailableKb).freedMb)

        // A fresh log on the same file reads what the run wrote.
        val log = FileActionLog(logFile())
        val records = log.records()
        // Each change leaves exactly two records, INTENT and then DONE, and a removal follows the
        // same pattern.
        assertEquals(listOf(Phase.INTENT, Phase.DONE), records.filter { it.target == "com.tcl.guard" }.map { it.phase })
        assertEquals(listOf(Phase.INTENT, Phase.DONE), records.filter { it.op == Op.REMOVE }.map { it.phase })
        assertEquals(setOf("com.tcl.guard", "com.tcl.ttvs", "com.netflix.ninja"), records.offByUs())

        val back = Restorer(tv, log).run()
        // The restorer writes its own records to the same log, which is why offByUs comes back
        // empty afterwards.
        assertEquals(RestoreOutcome.Done(listOf("com.tcl.guard", "com.tcl.ttvs", "com.netflix.ninja"), false), back)
        assertTrue(tv.disabled.isEmpty() && "com.netflix.ninja" in tv.installed)
        assertTrue(log.records().offByUs().isEmpty())
    }

    @Test
    fun `a disable cut off by a dropped link is confirmed from the log, not sent again`() = runBlocking {
        val tv = FakeTv.googleTv()
        val log = FileActionLog(logFile())
        // An INTENT with no DONE, while the TV already shows the app disabled, is what a link cut
        // after the command was sent leaves behind.
        log.append(ActionRecord(1L, Op.DISABLE, "com.tcl.guard", Phase.INTENT))
        tv.disabled += "com.tcl.guard"
        // The run checks the TV's state and closes the open INTENT with a DONE marked "confirmed
        // after reconnect", and does not send pm disable-user again.
        val out = Debloater(tv, log, awaitSave = {}).run(listOf("com.tcl.guard"))
        assertEquals(listOf(PkgResult.Disabled("com.tcl.guard")), out.results)
        assertFalse(tv.commands.any { it.startsWith("pm disable-user") })
        assertEquals("confirmed after reconnect", log.records().last().detail)
    }

    @Test
    fun `a garbled package list stops the run before anything is logged`() = runBlocking {
        // An unparseable package list stops the run with a reason naming the command, before any
        // INTENT is written or any app is changed.
        val tv = FakeTv.googleTv().apply { listPackagesGarbage = true }
        val log = FileActionLog(logFile())
        val out = Debloater(tv, log, awaitSave = {}).run(listOf("com.tcl.guard"))
        assertTrue(out is DebloatOutcome.Stopped && "(pm list packages)" in out.reason)
        assertTrue(log.records().isEmpty() && tv.disabled.isEmpty())
    }

    @Test
    fun `the check finds apps back on and new listed apps`() = runBlocking {
        val tv = FakeTv.googleTv()
        val log = FileActionLog(logFile())
        // The backup is taken before the run, so its package set lacks com.tcl.newapp.
        val backup = TvReader.backup(tv, TvReader.snapshot(tv), 1L)
        Debloater(tv, log, awaitSave = {}).run(listOf("com.tcl.guard", "com.tcl.ttvs"))
        // An update turns one app back on and installs a listed one.
        tv.disabled -= "com.tcl.guard"
        tv.installed += "com.tcl.newapp"
        val report = TvCheck(tv, log).run(
            knownPresets = listOf("com.tcl.guard", "com.tcl.ttvs", "com.tcl.newapp", "com.tcl.tv"),
            lastBackup = backup.packages.toSet(),
        )
        // com.tcl.guard counts as back on, and com.tcl.newapp as a listed app new since the
        // backup; com.tcl.tv is listed but was already in the backup, so it is not reported.
        assertEquals(CheckReport(listOf("com.tcl.guard"), listOf("com.tcl.newapp"), false, 1), report)
        assertEquals(listOf("com.tcl.guard", "com.tcl.newapp"), report.toTidy)
    }
}
