/*
 * Presents app rows for grouping by tier: rows are iterated from the wrapped source and keyed by
 * their tier.
 */
package dev.solmedor.app

import dev.solmedor.core.lists.AppRow
import dev.solmedor.core.lists.Tier as AppTier

/** Groups app rows by their tier. */
internal class AppTierGrouping(private val source: Iterable<AppRow>) : Grouping<AppRow, AppTier?> {
    override fun sourceIterator() = source.iterator()
    /**
     * Rows without a tier all share the null key.
     */
    override fun keyOf(element: AppRow): AppTier? = element.tier
}
