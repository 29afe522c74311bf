package dev.solmedor.core.ops

import dev.solmedor.core.lists.TvInfo

/**
 * What the TV looked like when it was read. [liveProtected] holds packages in use right now
 * (input methods, accessibility services, TV inputs, the saved Wi-Fi's owner); [home] is the
 * component HOME resolves to.
 */
data class TvSnapshot(
    val info: TvInfo,
    val installed: Set<String>,
    val disabled: Set<String>,
    val liveProtected: Set<String>,
    val home: String?,
    val memAvailableKb: Long?,
)
