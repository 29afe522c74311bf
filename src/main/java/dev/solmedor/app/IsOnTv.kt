package dev.solmedor.app

import dev.solmedor.core.ops.Commands
import dev.solmedor.core.ops.Parse
import dev.solmedor.core.ops.TvShell

/** Check whether a package is installed on the TV. */
internal suspend fun isOnTv(shell: TvShell, pkg: String): Boolean =
    pkg in Parse.packages(shell.run(Commands.isInstalled(pkg)))
