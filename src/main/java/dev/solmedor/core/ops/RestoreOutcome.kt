package dev.solmedor.core.ops

/** What `restore` found. */
sealed interface RestoreOutcome {
    /** The restore finished. */
    data class Done(
        val enabled: List<String>,
        val homeRestored: Boolean,
        val gone: List<String> = emptyList(),
    ) : RestoreOutcome

    /** The connection dropped; `enabled` lists what was re-enabled before that. */
    data class Disconnected(val enabled: List<String>) : RestoreOutcome

    /**
     * All were tried and some are still `disabled`/`disabled-user`. `enabled`
     * did move; `stillOff` says which stuck.
     */
    data class Partial(val enabled: List<String>, val stillOff: List<String>) : RestoreOutcome
}
