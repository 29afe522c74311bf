package dev.solmedor.core.ops

/** Per-app facts plus storage facts. An app without entry reads as default facts. */
data class TvFactsReport(
    val apps: Map<String, AppFacts>,
    val storage: StorageFacts,
) {
    /**
     * A missing entry returns fresh defaults and is not stored in the map.
     */
    fun of(pkg: String): AppFacts = apps[pkg] ?: AppFacts()
}
