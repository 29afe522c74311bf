/*
 * Immutable storage-screen snapshot; its defaults describe the loading state before any storage
 * facts, cache list or clearing progress exist.
 */
package dev.solmedor.app

import dev.solmedor.core.ops.StorageFacts

data class SpaceState(
    val loading: Boolean = true,
    val storage: StorageFacts? = null,
    val topCache: List<Pair<String, Int>> = emptyList(),
    val clearing: Boolean = false,
    val progressMb: Int = 0,
    val estimated: Boolean = true,
    val message: RestoreUi.Finished? = null
)
