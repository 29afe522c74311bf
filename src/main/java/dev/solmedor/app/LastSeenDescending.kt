/*
 * Swapping b and a in compareValues on lastSeen reverses natural ordering, giving descending
 * order.
 */
package dev.solmedor.app

import dev.solmedor.app.data.KnownTv

/** Most recently seen first. */
private class LastSeenDescending : Comparator<KnownTv> {
    override fun compare(a: KnownTv, b: KnownTv) = compareValues(b.lastSeen, a.lastSeen)
}
