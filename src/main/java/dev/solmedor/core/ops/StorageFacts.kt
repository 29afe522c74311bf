package dev.solmedor.core.ops

/** TV storage facts. */
data class StorageFacts(
    /** MB free, or null when unknown. */
    val freeMb: Int?,
    /** MB total, or null when unknown. */
    val totalMb: Int?,
    /** MB held in caches. */
    val cacheMb: Int,
)
