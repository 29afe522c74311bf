package dev.solmedor.app

import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.CheckReport
import dev.solmedor.core.ops.TvCheck
import dev.solmedor.core.ops.TvShell

/**
 * Builds the check report from the list's packages, the TV's latest stored
 * backup, the live snapshot and the list's keep set.
 */
suspend fun WizardViewModel.runCheckReport(
    shell: TvShell,
    lg: ActionLog,
): CheckReport {
    val snap = snapshot
    val tv = _ui.value.tv
    val serial = tv?.serial
    // Read once, so the presets and the keep set come from the same list.
    val dl = list
    // Every package the list names, entries and optional alike.
    val knownPresets = dl?.let { it.entries.map { e -> e.pkg } + it.optional.map { e -> e.pkg } } ?: emptyList()
    // Stays null, not empty, when no TV serial is known or no backup is stored for it.
    val lastBackup = if (serial != null) store.latestBackup(serial)?.packages?.toSet() else null
    // Without a snapshot, no package counts as live-protected.
    return TvCheck(shell, lg).run(
        knownPresets = knownPresets,
        lastBackup = lastBackup,
        liveProtected = snap?.liveProtected ?: emptySet(),
        userKeep = dl?.keep ?: emptySet(),
    )
}
