package dev.solmedor.app

import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot

/** Reads the connected TV's snapshot once through [TvReader.snapshot]. */
suspend fun TvShell.readSnapshot(): TvSnapshot = TvReader.snapshot(this)
