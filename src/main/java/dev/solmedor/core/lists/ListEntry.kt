package dev.solmedor.core.lists

/** One package of a list, with its note and the section it stands in. */
data class ListEntry(val pkg: String, val note: String = "", val section: String = "")
