package dev.solmedor.app

import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.DebloatOutcome
import dev.solmedor.core.ops.Debloater
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot

import kotlinx.coroutines.delay

/**
 * Changes one app on the live shell: a backup of the TV state is taken and saved first, then the
 * debloater runs on that single package.
 */
internal fun debloatOutcomeRunner(
    model: WizardViewModel,
    snap: TvSnapshot,
    log: ActionLog,
    pkg: String,
    allowKept: Set<String>,
    remove: Boolean,
): suspend (TvShell) -> DebloatOutcome = { shell ->
    model.store.saveBackup(TvReader.backup(shell, snap, System.currentTimeMillis()))
    Debloater(shell, log, awaitSave = { delay(model.backend?.saveWaitMs ?: 0) }).run(
        listOf(pkg),
        snap.liveProtected,
        (model.list?.keep ?: emptySet()) - allowKept,
        remove = if (remove) setOf(pkg) else emptySet(),
    )
}
