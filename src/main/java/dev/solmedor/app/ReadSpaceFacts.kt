package dev.solmedor.app

import dev.solmedor.core.ops.TvFacts
import dev.solmedor.core.ops.TvFactsReport
import dev.solmedor.core.ops.TvShell

/** Reads the device-space facts through [TvFacts]. */
suspend fun TvShell.readSpaceFacts(): TvFactsReport = TvFacts.read(this)
