package dev.solmedor.core.lists

/** An installed app offered for removal; [selected] ones start switched on. */
data class Candidate(
    val pkg: String,
    val label: String,
    val note: String,
    val group: Group,
    val selected: Boolean,
    val optional: Boolean,
)
