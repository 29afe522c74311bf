package dev.solmedor.core.ops

import kotlinx.serialization.Serializable

/**
 * One line of the action log. [target] is a package, a component (SET_HOME) or
 * "namespace/name" (SETTING); [before] is the value or home it replaced.
 */
@Serializable
data class ActionRecord(
    val ts: Long,
    val op: Op,
    val target: String,
    val phase: Phase,
    val before: String? = null,
    val detail: String? = null,
)
