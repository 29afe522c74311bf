package dev.solmedor.app

import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.net.Backend

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/** Probes every saved TV concurrently and stores the reachable hosts in the UI state. Throws are
 *  isolated per TV (see `probeTv`), so one failing probe can't abort the whole scan; if the backend
 *  can't be created, nothing is probed. */
internal suspend fun WizardViewModel.probeSavedTvs(tvs: List<KnownTv>) {
    // If real() throws or returns null, return early and leave online unchanged.
    val backend = runCatching { real() }.getOrNull() ?: return
    val reachable = coroutineScope {
        // toSet merges saved TVs that share a host into one entry.
        tvs.map { tv -> async { probeTv(tv, backend) } }.awaitAll().filterNotNull().toSet()
    }
    _ui.update { it.copy(online = reachable) }
}
