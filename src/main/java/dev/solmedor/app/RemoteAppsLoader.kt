package dev.solmedor.app

import dev.solmedor.core.ops.Remote
import dev.solmedor.core.ops.TvApp

/** Read the apps on the TV. */
internal suspend fun loadRemoteApps(remote: Remote): List<TvApp> = remote.apps()
