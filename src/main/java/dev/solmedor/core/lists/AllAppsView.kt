package dev.solmedor.core.lists

import dev.solmedor.core.ops.AppFacts

/** What the app lists show: search, sections by origin, and what a selection frees. */
object AllAppsView {

    /** What turning the selected apps off frees, in MB. */
    data class Savings(val ramMb: Int, val storageMb: Int)

    /** Rows whose label or package contains [query], ignoring case; all rows for a blank query. */
    fun search(rows: List<AppRow>, query: String): List<AppRow> {
        val q = query.trim()
        if (q.isEmpty()) return rows
        return rows.filter { it.label.contains(q, ignoreCase = true) || it.pkg.contains(q, ignoreCase = true) }
    }

    /**
     * One section per origin that has rows, [Origin.YOURS] first, each split into removable rows
     * and the rest; rows keep their order. The facts are shown per row, not used here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun sections(rows: List<AppRow>, facts: Map<String, AppFacts>): List<AppSection> =
        Origin.entries.mapNotNull { origin ->
            val mine = rows.filter { it.origin == origin }
            if (mine.isEmpty()) null
            else AppSection(origin, mine.filter { it.removable }, mine.filterNot { it.removable })
        }

    /** Memory, and app + data + cache storage, of the [selected] packages that have facts. */
    fun savings(selected: Set<String>, facts: Map<String, AppFacts>): Savings {
        val known = selected.mapNotNull { facts[it] }
        return Savings(known.sumOf { it.ramMb }, known.sumOf { it.appMb + it.dataMb + it.cacheMb })
    }
}
