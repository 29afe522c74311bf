package dev.solmedor.core.ops

import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.lists.Protected

/**
 * "What's left?" audit. It reconciles what the app thinks it did with what the
 * TV reports now:
 *
 *  1. PAPER TRAIL: disables and removals from the action log plus the on-device
 *     disabled/removed marker lists. If such a package is installed and enabled
 *     again, it is reported.
 *  2. PACKAGE SWEEP: (only with a backup baseline) selected packages that are
 *     installed and enabled now but were not installed at that backup and were
 *     never acted on.
 *
 * Plus effects checks: Home must still resolve to a known launcher when one was
 * set, and a count of acted-on packages that are disabled or gone now.
 *
 * Read-only: it only runs package-manager queries and reads the marker files.
 */
class TvCheck(private val tv: TvShell, private val log: ActionLog) {

    suspend fun run(
        knownPresets: Collection<String>,
        lastBackup: Set<String>?,
        /** Live protected packages, never reported. */
        liveProtected: Set<String> = emptySet(),
        userKeep: Set<String> = emptySet()
    ): CheckReport {
        // Read once and used both for the acted-on set and for the expected Home launcher.
        val records = log.records()

        // Union of the log's disables/removals and the on-device marker lists,
        // so actions no longer in the local log are still audited.
        val disabledMarker = Parse.mirror(
            tv.run(Commands.READ_MIRROR))
            ?: emptySet()
        // A null parse counts as an empty marker list, so an unreadable list only narrows the
        // audit.
        val removedMarker = Parse.mirror(
            tv.run(Commands.READ_REMOVED))
            ?: emptySet()
        val actedOn = records.disabledByUs() + disabledMarker +
            records.removedByUs() + removedMarker
        val installed = Parse.packages(tv.run(Commands.LIST_PACKAGES))
        // A package counts as enabled when it is installed and missing from this disabled list.
        val disabled = Parse.packages(tv.run(Commands.LIST_DISABLED))

        // Home apps and protected or kept packages never appear in the resurrected or reinstalled
        // lists.
        fun harmless(p: String) = !Launchers.isHomeApp(p) && !Protected.isProtected(p, liveProtected, userKeep)
        // What we acted on that is installed and enabled again.
        val resurrected = actedOn
            .filter { it in installed && it !in disabled && harmless(it) }
            .sorted()

        // Installed and enabled now, absent at the baseline, never acted on.
        val reinstalled = if (lastBackup == null) emptyList()
        else knownPresets
            .filter {
                // Excluding acted-on packages keeps a package out of both lists at once.
                it in installed && it !in disabled && it !in lastBackup &&
                it !in actedOn && harmless(it)
            }
            .distinct().sorted()

        // Effects: Home must be the launcher we set, taking the newest
        // successful SET_HOME as the expectation (no log = nothing to verify).
        val expectedHome = records.lastOrNull {
            // Only completed SET_HOME entries count, so a failed attempt sets no expectation.
            it.op == Op.SET_HOME && it.phase == Phase.DONE
        }?.target
        // Keeps the package part of a component, e.g. "pkg/.Main" becomes "pkg". False when
        // nothing was set or the target is not a known launcher.
        val homeVerified = HomeApp.of(expectedHome?.substringBefore('/')) != null
        val actualHome = Parse.component(tv.run(Commands.RESOLVE_HOME))?.substringBefore('/')
        // Any known launcher passes, not only the one we set; an unresolved Home counts as drift.
        val homeDrifted = homeVerified && HomeApp.of(actualHome) == null

        // Remote essentials that are installed, disabled and were acted on.
        val remoteBroken = Protected.REMOTE_ESSENTIALS
            .filter { it in installed && it in disabled && it in actedOn }
            .sorted()

        // Acted-on packages that are disabled or gone now, launchers excluded.
        val stillOff = actedOn.count {
            (it in disabled || it !in installed) && !Launchers.isHomeApp(it)
        }

        return CheckReport(
            resurrected, reinstalled, homeDrifted, stillOff, remoteBroken)
    }
}
