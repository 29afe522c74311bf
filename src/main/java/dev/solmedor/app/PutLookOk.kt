package dev.solmedor.app

import dev.solmedor.core.ops.LauncherLook
import dev.solmedor.core.ops.LookFiles
import dev.solmedor.core.ops.TvShell

/** Applies the given look files to the launcher through this shell. */
suspend fun TvShell.putLookOk(files: LookFiles): Boolean = LauncherLook(this).apply(files)
