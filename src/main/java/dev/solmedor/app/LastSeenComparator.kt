package dev.solmedor.app

import dev.solmedor.app.data.KnownTv

/** Orders TVs newest-first by when they were last seen. */
class LastSeenComparator : Comparator<KnownTv> {
    /**
     * b is compared to a, so larger lastSeen values sort first.
     */
    override fun compare(a: KnownTv, b: KnownTv): Int = compareValues(b.lastSeen, a.lastSeen)
}
