/*
 * Immutable tidy-run snapshot holding the candidate order, a result per key, and the saving,
 * reconnecting and finishing flags.
 */
package dev.solmedor.app

import dev.solmedor.core.lists.Candidate
import dev.solmedor.core.ops.PkgResult
import dev.solmedor.core.ops.isOff

data class TidyState(
    val order: List<Candidate> = emptyList(),
    val results: Map<String, PkgResult> = emptyMap(),
    val saving: Boolean = false,
    val reconnecting: Boolean = false,
    val stopReason: String? = null,
    val finished: Boolean = false
) {
    /**
     * Recomputed on every read by counting the results whose isOff() is true.
     */
    val disabledCount: Int get() = results.values.count { it.isOff() }
}
