package dev.solmedor.app

/** Look: the look being applied, the current one, and the last result message. */
data class LookState(
    val applying: String? = null,
    val current: String? = null,
    val message: RestoreUi.Finished? = null,
)
