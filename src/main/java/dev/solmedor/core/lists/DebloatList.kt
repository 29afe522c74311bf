package dev.solmedor.core.lists

/**
 * One bundled list (`assets/lists/<id>.txt`): the packages to turn off on a TV model, the
 * [optional] ones (commented out in the file) and the ones to [keep].
 */
data class DebloatList(
    val id: String,
    val title: String,
    val header: List<String>,
    val entries: List<ListEntry>,
    val optional: List<ListEntry>,
    val keep: Set<String>,
)
