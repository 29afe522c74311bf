package dev.solmedor.core.ops

/** An app on the TV: its package name and component. */
data class TvApp(val pkg: String, val component: String)
