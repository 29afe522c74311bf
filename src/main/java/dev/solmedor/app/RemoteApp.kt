package dev.solmedor.app

/** One app on the TV. */
data class RemoteApp(val pkg: String, val component: String, val label: String)
