/*
 * Immutable screen state for an app list, holding rows, facts keyed by string, an open entry, a
 * busy entry and a finished message.
 */
package dev.solmedor.app

import dev.solmedor.core.lists.AppRow
import dev.solmedor.core.ops.AppFacts

/**
 * A default instance reports loading with no rows, facts, open or busy entry, and no message.
 */
data class AppsState(
    val loading: Boolean = true,
    val rows: List<AppRow> = emptyList(),
    val facts: Map<String, AppFacts> = emptyMap(),
    val open: String? = null,
    val busy: String? = null,
    val message: RestoreUi.Finished? = null,
)
