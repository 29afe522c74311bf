/*
 * Turns one package back on from the action log through a Restorer, leaving other recorded changes
 * alone.
 */
package dev.solmedor.app

import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.RestoreOutcome
import dev.solmedor.core.ops.Restorer
import dev.solmedor.core.ops.TvShell

internal suspend fun restoreOnly(shell: TvShell, lg: ActionLog, pkg: String): RestoreOutcome = Restorer(shell, lg).enableOnly(setOf(pkg))
