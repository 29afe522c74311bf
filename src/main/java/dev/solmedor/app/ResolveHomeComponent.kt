package dev.solmedor.app

import dev.solmedor.core.ops.Commands
import dev.solmedor.core.ops.Parse
import dev.solmedor.core.ops.TvShell

/** Resolve the TV's HOME intent to learn which component receives it. */
internal suspend fun resolveHomeComponent(shell: TvShell): String? =
    Parse.component(
        shell.run(Commands.RESOLVE_HOME)
    )
