package dev.solmedor.app

import dev.solmedor.core.ops.Parse
import dev.solmedor.core.ops.TvShell

/** Resolve the TV's HOME intent to learn which component receives it. */
internal suspend fun resolveHomeComponent(shell: TvShell): String? =
    Parse.component(
        shell.run("cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME")
    )
