package dev.solmedor.core.lists

/** Where an installed package came from. */
enum class Origin(val title: String) {
    /**
     * Declared first, so YOURS has the lower ordinal.
     */
    YOURS("Apps you installed"),
    PREINSTALLED("Preinstalled"),
}
