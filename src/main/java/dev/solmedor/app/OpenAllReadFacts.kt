package dev.solmedor.app

import dev.solmedor.core.ops.TvFacts
import dev.solmedor.core.ops.TvFactsReport
import dev.solmedor.core.ops.TvShell

/** Reads the TV's facts once through [TvFacts.read] for the "Open all" action. */
suspend fun TvShell.openAllReadFacts(): TvFactsReport = TvFacts.read(this)
