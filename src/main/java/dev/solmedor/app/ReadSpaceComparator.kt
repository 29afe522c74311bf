package dev.solmedor.app

import dev.solmedor.core.ops.AppFacts

/** App entries sorted by cache size, largest first. */
fun Map<String, AppFacts>.byCacheDesc(): List<Map.Entry<String, AppFacts>> =
    entries.sortedByDescending { it.value.cacheMb }
