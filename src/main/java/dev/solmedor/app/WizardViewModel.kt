package dev.solmedor.app

import dev.solmedor.core.lists.RemoteBar

/** The apps for the remote's bar, in the order RemoteBar picks. */
fun RemoteState.bar(): List<RemoteApp> {
    // Packages RemoteBar returns that aren't in apps are dropped; duplicate packages keep the last
    // app.
    val byPkg = apps.associateBy { it.pkg }
    return RemoteBar.bar(apps.map { it.pkg }, pinned).mapNotNull { byPkg[it] }
}

/** All apps in the order RemoteBar gives them. */
fun RemoteState.ordered(): List<RemoteApp> {
    val byPkg = apps.associateBy { it.pkg }
    return RemoteBar.order(apps.map { it.pkg }, pinned).mapNotNull { byPkg[it] }
}
