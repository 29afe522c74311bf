package dev.solmedor.app

import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.removedByUs
import kotlinx.coroutines.delay

/**
 * Saves a fresh backup of the TV, then removes the report's packages to tidy
 * through a [dev.solmedor.core.ops.Debloater].
 */
suspend fun WizardViewModel.retidyOutcome(
    shell: TvShell,
    snap: dev.solmedor.core.ops.TvSnapshot,
    lg: dev.solmedor.core.ops.ActionLog,
    report: dev.solmedor.core.ops.CheckReport,
): dev.solmedor.core.ops.DebloatOutcome {
    // Backup first, before anything is removed.
    val backup = dev.solmedor.core.ops.TvReader.backup(shell, snap, System.currentTimeMillis())
    // The backup is stored before the debloater runs, so it exists even if a removal fails
    // partway.
    store.saveBackup(backup)
    // Packages the action log says were already removed by this app.
    val swept = lg.records().removedByUs()
    val userKeep = list?.keep ?: emptySet()
    // Only packages both slated for tidying and already removed by this app once are removed again;
    // the rest are turned off.
    val ceilingVersion = report.toTidy.filter { it in swept }.toSet()

    // With no backend the pause waits zero milliseconds.
    val debloater = dev.solmedor.core.ops.Debloater(shell, lg, awaitSave = { delay(backend?.saveWaitMs ?: 0L) })
    return debloater.run(
        pkgs = report.toTidy,
        liveProtected = snap.liveProtected,
        listKeep = userKeep,
        remove = ceilingVersion,
    )
}
