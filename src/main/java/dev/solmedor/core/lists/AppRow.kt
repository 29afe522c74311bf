package dev.solmedor.core.lists

/** One app shown in a list, with its tier, note and grouping. */
data class AppRow(
    val pkg: String,
    val label: String,
    val tier: Tier,
    val note: String,
    val selected: Boolean,
    val group: Group,
) {
    val locked: Boolean get() = tier == Tier.LOCKED
    /**
     * Every tier other than YOURS counts as preinstalled, LOCKED included.
     */
    val origin: Origin get() = if (tier == Tier.YOURS) Origin.YOURS else Origin.PREINSTALLED

    /** Anything that isn't locked can be removed. */
    val removable: Boolean get() = tier != Tier.LOCKED

    /**
     * A YOUR_CALL app whose note starts with [KEPT_PREFIX], meaning this TV's
     * list decided to keep it on.
     */
    val keptByList: Boolean
        get() = tier == Tier.YOUR_CALL && note.startsWith(KEPT_PREFIX)

    /**
     * The prefix ends in a space so the reason text follows directly after it.
     */
    companion object {
        /** Note prefix that marks an app this TV's list keeps on. */
        const val KEPT_PREFIX = "This TV's list keeps it on. "
    }
}
