/*
 * Three end states of a debloat run, each keeping the per-package results emitted before it ended;
 * disabledCount counts removals too.
 */
package dev.solmedor.core.ops

sealed interface DebloatOutcome {
    val results: List<PkgResult>

    /** Number of results that are Disabled or Removed. */
    val disabledCount: Int
        get() = results.count { it is PkgResult.Disabled || it is PkgResult.Removed }

    data class Finished(override val results: List<PkgResult>) : DebloatOutcome

    /**
     * reason is the plain-English message Debloater builds when it halts early.
     */
    data class Stopped(override val results: List<PkgResult>, val reason: String) : DebloatOutcome

    data class Disconnected(override val results: List<PkgResult>) : DebloatOutcome
}
