package dev.solmedor.app

import dev.solmedor.core.ops.Remote
import dev.solmedor.core.ops.TvApp

/** Launches [app] on the TV through [Remote.launch], using its package and component. */
suspend fun Remote.launchRemoteApp(app: RemoteApp) {
    // Exceptions from launch are not caught here, so they reach the caller.
    launch(TvApp(pkg = app.pkg, component = app.component))
}
