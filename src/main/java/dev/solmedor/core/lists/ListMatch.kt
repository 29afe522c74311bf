package dev.solmedor.core.lists

/** One reported match between a list and this TV. */
data class ListMatch(
    val list: DebloatList,
    val score: Int,
    val overlap: Int = 0,
) {
    /** Share of the list's entries that are installed on this TV. */
    val coverage: Double
        get() = overlap.toDouble() / maxOf(1, list.entries.size)

    /**
     * Only hardware (100) or model (95) matches reach this. Brand-only scores top out at 60.
     */
    val exact: Boolean get() = score >= ModelMatcher.EXACT
}
