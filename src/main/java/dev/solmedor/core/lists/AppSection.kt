package dev.solmedor.core.lists

/** The apps of one origin, split into removable ones and the rest. */
data class AppSection(
    val origin: Origin,
    val removable: List<AppRow>,
    val more: List<AppRow>,
) {
    val title: String get() = origin.title
    val size: Int get() = removable.size + more.size
    /**
     * Removable rows come first, then the rest.
     */
    val all: List<AppRow> get() = removable + more
}
