/*
 * Runs the TV tuning actions behind a wizard, turning ad blocking on or off through private DNS
 * and reading and clearing app caches, and publishes every outcome into one UI state flow. Each
 * action sets a busy flag, does its TV work in viewModelScope and ends by storing a
 * RestoreUi.Finished message. A null result from withShell is treated as the TV not answering. The
 * Space step starts at enterSpace, which resets the state and reads it; clearCaches then streams
 * freed megabytes into that state and ends by calling readSpace again with its closing message.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.AdBlockProvider
import dev.solmedor.core.ops.DnsState
import dev.solmedor.core.ops.PrivateDns
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvFacts
import dev.solmedor.core.ops.TvShell
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WizardViewModel : ViewModel() {

    /** The shell used for the current action, or null while the connection is down. */
    private var shell: TvShell? = null

    /**
     * changeAds returns at once while this is null, so no ad change can start without a log.
     */
    private var log: ActionLog? = null

    private val trace = Trace()

    /**
     * Coroutines change this only through update, so their edits merge instead of overwriting each
     * other.
     */
    private val _ui = MutableStateFlow(UiState())

    /**
     * Applies an ad-blocking change on the TV, then reports whether the TV took it.
     * A null provider from [block] means ad blocking was turned off.
     */
    private fun changeAds(block: suspend (PrivateDns) -> Pair<DnsState, AdBlockProvider?>) {
        val lg = log ?: return
        _ui.update { it.copy(ads = it.ads.copy(changing = true, note = null, finished = null)) }
        viewModelScope.launch {
            val r = withShell { open -> block(PrivateDns(open, lg)) }
            trace.line("ads: $r")
            // A missing shell gives a null result, which becomes two nulls and leads to the
            // stopped-answering branch.
            val (dns, provider) = r ?: (null to null)
            val finished = when {
                dns == null ->
                    RestoreUi.Finished("The TV stopped answering. Check it's on, then try again.", false)
                // The provider read back must match the one asked for; if provider A was requested
                // but the DNS state reports another provider, the change counts as refused.
                provider != null && dns.provider != provider ->
                    RestoreUi.Finished("This TV didn't accept the change, so it was left as it was.", false)
                provider != null ->
                    RestoreUi.Finished("Ad blocking is on. Open an app to see the difference.", true)
                else ->
                    RestoreUi.Finished("Ad blocking is off. Your TV's DNS is back as it was.", true)
            }
            _ui.update {
                // When nothing was read back, the DNS state shown before is kept.
                it.copy(ads = it.ads.copy(dns = dns ?: it.ads.dns, changing = false, finished = finished))
            }
        }
    }

    /** Opens the Space step: resets its state and reads what's used and what's holding it. */
    private fun enterSpace() {
        _ui.update { it.copy(space = SpaceState()) }
        viewModelScope.launch { readSpace(null) }
    }

    private suspend fun readSpace(message: RestoreUi.Finished?, cleared: Boolean = false) {
        var message = message
        // observe is tried first, and one is used only when it fails.
        val facts = withShell { open -> TvFacts.observe(open).getOrElse { TvFacts.one(open) } }
        // Keeps at most the six biggest caches and skips empty ones, so caches of 300, 0 and 120
        // MB give 300 then 120.
        val apps: List<Pair<String, Int>> = if (cleared) emptyList() else {
            (facts?.apps.orEmpty())
                .filterValues { it.cacheMb > 0 }
                .entries.sortedByDescending { it.value.cacheMb }
                .take(6).map { it.key to it.value.cacheMb }
        }
        fetchIcons(apps.map { it.first })
        // After a finished clear the cache figure reads zero.
        val storage = facts?.storage?.let { if (cleared) it.copy(cacheMb = 0) else it }
        // A caller's message takes precedence over the stopped-answering notice.
        if (message == null && facts == null) {
            message = RestoreUi.Finished("The TV stopped answering. Check it's on, then try again.", ok = false)
        }
        _ui.update {
            it.copy(
                space = SpaceState(
                    reading = false, storage = storage, apps = apps, message = message,
                    canClear = !cleared
                )
            )
        }
    }

    /** Free up space: clears app caches on the TV, showing the space freed as it goes. */
    fun clearCaches() {
        // Stops a second clear from starting while one is running.
        if (_ui.value.space.clearing) return
        _ui.update { it.copy(space = it.space.copy(clearing = true, freedMb = 0, message = null)) }
        // Read after the update, which leaves storage untouched, so this is the free space before
        // clearing.
        val freeAtStart = _ui.value.space.storage?.freeMb
        viewModelScope.launch {
            // If no shell is held, one reconnect is tried, and a failed one leaves tv null.
            val tv = shell ?: if (reconnect()) shell else null
            val result = if (tv == null) null else try {
                TvFacts.freeCaches(LockedShell(tv), { freed: Int ->
                    _ui.update { state ->
                        val storage = state.space.storage?.let {
                            // With 2000 MB free at the start and 350 MB freed, the screen shows
                            // 2350 MB free.
                            if (freeAtStart != null) it.copy(freeMb = freeAtStart + freed) else it
                        }
                        state.copy(space = state.space.copy(storage = storage, freedMb = freed))
                    }
                })
            } catch (lost: TvConnectionLost) {
                null
            }
            trace.line("free up space: $result")
            val message = when {
                result == null ->
                    RestoreUi.Finished(
                        "The TV stopped answering. Android may still be clearing in the background; check again in a minute.", false
                    )
                !result.finished ->
                    RestoreUi.Finished("Still clearing in the background. Freed ${result.freedMb} MB so far.", true)
                result.freedMb > 0 ->
                    RestoreUi.Finished("Freed ${mbText(result.freedMb)} on your TV.", true)
                else ->
                    RestoreUi.Finished("Caches are already clear. Nothing more to free right now.", true)
            }
            // Only a finished clear zeroes the cache figure and hides the app list.
            readSpace(message, cleared = result?.finished == true)
        }
    }

    /**
     * 1536 gives "1.5 GB", while 900 stays "900 MB".
     */
    private fun mbText(mb: Int): String =
        if (mb >= 1024) "%.1f GB".format(mb / 1024.0) else "$mb MB"

}
