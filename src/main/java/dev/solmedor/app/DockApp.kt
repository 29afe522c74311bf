package dev.solmedor.app

/** An app that can go on the new home screen's dock. */
data class DockApp(val pkg: String, val label: String)
