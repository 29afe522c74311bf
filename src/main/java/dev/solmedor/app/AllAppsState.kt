package dev.solmedor.app

import dev.solmedor.core.lists.AppRow
import dev.solmedor.core.ops.AppFacts

// ---- All apps -----------------------------------------------------------

data class AllAppsState(
    val loading: Boolean = true,
    val rows: List<AppRow> = emptyList(),
    val facts: Map<String, AppFacts> = emptyMap(),
)
