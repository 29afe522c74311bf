package dev.solmedor.app

import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.CheckReport
import dev.solmedor.core.ops.DebloatOutcome
import dev.solmedor.core.ops.Debloater
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import dev.solmedor.core.ops.removedByUs
import kotlinx.coroutines.delay

/**
 * Saves a fresh backup of the TV, then removes the report's packages to tidy
 * through a [Debloater].
 */
suspend fun WizardViewModel.retidyOutcome(
    shell: TvShell,
    snap: TvSnapshot,
    lg: ActionLog,
    report: CheckReport,
): DebloatOutcome {
    // Backup first, before anything is removed.
    val backup = TvReader.backup(shell, snap, System.currentTimeMillis())
    // The backup is stored before the debloater runs, so it exists even if a removal fails
    // partway.
    store.saveBackup(backup)
    // Packages the action log says were already removed by this app.
    val swept = lg.records().removedByUs()
    val userKeep = list?.keep ?: emptySet()
    // Only packages both slated for tidying and already removed by this app once are removed again;
    // the rest are turned off.
    val removeAgain = report.toTidy.filter { it in swept }.toSet()

    // With no backend the pause waits zero milliseconds.
    val debloater = Debloater(shell, lg, awaitSave = { delay(backend?.saveWaitMs ?: 0L) })
    return debloater.run(
        pkgs = report.toTidy,
        liveProtected = snap.liveProtected,
        listKeep = userKeep,
        remove = removeAgain,
    )
}
