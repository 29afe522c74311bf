package dev.solmedor.core.lists

/** What the TV says about itself (its `ro.*` props). */
data class TvInfo(
    val model: String,
    val device: String,
    val product: String,
    val brand: String,
    val manufacturer: String,
    val sdk: Int,
    val release: String,
    val serial: String,
) {
    /** Brand and model as a person reads them, e.g. "TCL Smart TV Pro". */
    val displayName: String
        get() = listOf(brand, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { device }
}
