/*
 * Holds the wizard's screen state in one flow and carries out per-app and ad-blocking changes on
 * the TV through shell calls. App changes need a snapshot and an action log already in place. Each
 * change marks its package busy, runs the debloat, turns the outcome into a message and reloads
 * the whole app list with that message. The ad screen reads the current DNS state first, and
 * blocking pauses for confirmation when that state is flagged as someone else's.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.core.lists.AllApps
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.lists.Tier
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.AdBlockProvider
import dev.solmedor.core.ops.DebloatOutcome
import dev.solmedor.core.ops.TvSnapshot
import dev.solmedor.core.ops.isOff
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WizardViewModel(
    private val trace: Trace,
    private val lists: () -> ListCatalog,
) : ViewModel() {

    /**
     * Single source of screen state; every change goes through update with copy, so the app and ad
     * sections never overwrite each other.
     */
    private val _ui = MutableStateFlow(UiState())

    private lateinit var list: DebloatList
    /**
     * Null until a snapshot exists; loadApps and changeApp return early without one.
     */
    private var snapshot: TvSnapshot? = null

    private var log: ActionLog? = null

    /** Re-reads the TV and rebuilds the app list, showing [message] alongside it. */
    private fun loadApps(message: RestoreUi.Finished?) {
        val snap = snapshot ?: return
        _ui.update { it.copy(apps = AppsState(message = message)) }
        viewModelScope.launch {
            // A failed shell read keeps the previous snapshot, so rows can still be built.
            val fresh = withShell { shell -> shell.snapshot() } ?: snap
            snapshot = fresh
            val report = withShell { shell -> shell.factsReport() }
            val yours = report?.apps.orEmpty().filterValues { it.yours }.keys
            val rows = AllApps.build(
                list = list,
                brandLists = lists().lists,
                installed = fresh.installed,
                disabled = fresh.disabled,
                yoursFacts = yours,
                liveProtected = fresh.liveProtected,
            )
            // In the label merge, labels already known win over the new rows' labels, because the
            // right side of a map plus overrides the left.
            _ui.update {
                it.copy(
                    apps = AppsState(
                        loading = false,
                        rows = rows,
                        facts = report?.apps ?: emptyMap(),
                        message = message,
                    ),
                    labels = rows.associate { r -> r.pkg to r.label } + it.labels,
                )
            }
            // Icons are fetched only for unlocked rows.
            fetchIcons(rows.filterNot { it.locked }.map { it.pkg })
        }
    }

    fun openApp(pkg: String) {
        _ui.update { it.copy(apps = it.apps.copy(openPkg = pkg)) }
    }

    fun closeApp() {
        _ui.update { it.copy(apps = it.apps.copy(openPkg = null)) }
    }

    fun changeApp(pkg: String, uninstall: Boolean) {
        val snap = snapshot ?: return
        val lg = log ?: return
        val row = _ui.value.apps.rows.firstOrNull { it.pkg == pkg } ?: return
        // Only one change runs at a time: busy holds the package in flight, and locked rows are
        // never changed.
        if (row.locked || _ui.value.apps.busy != null) return
        // Apps in the YOURS tier are always uninstalled, even when uninstall is false.
        val wantUninstall = uninstall || row.tier == Tier.YOURS
        // A kept package is removed only as an explicit choice.
        val allowed = if (row.keptByList) setOf(pkg) else emptySet<String>()
        // Closes the detail view and clears the old message before the shell call starts.
        _ui.update { it.copy(apps = it.apps.copy(openPkg = null, busy = pkg, message = null)) }
        viewModelScope.launch {
            val outcome = withShell { shell ->
                shell.debloat(list, snap, lg, listOf(pkg), allowed, wantUninstall)
            }
            trace.line("app $pkg uninstall=$wantUninstall: $outcome")
            val label = _ui.value.labels[pkg] ?: row.label
            // True only when the outcome is Finished and its first result is off; a null outcome,
            // any other outcome or an empty result list gives false.
            val key = (outcome as? DebloatOutcome.Finished)?.results?.firstOrNull()?.let { isOff(it) } ?: false
            // Order matters: a YOURS app that turned off under uninstall gets "is uninstalled.",
            // while an app in any other tier under uninstall gets "uninstalled for this TV".
            val folded = when {
                outcome == null -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same " +
                        "network, then try again.",
                    ok = false,
                )
                key && wantUninstall && row.tier == Tier.YOURS -> RestoreUi.Finished("$label is uninstalled.", ok = true)
                key && wantUninstall -> RestoreUi.Finished("$label is uninstalled for this TV. Restore brings it back.", ok = true)
                key -> RestoreUi.Finished("$label is off. Turn it back on from Restore or the clean-up summary.", ok = true)
                else -> RestoreUi.Finished("$label wouldn't turn off, so it was left as it was.", ok = false)
            }
            loadApps(folded)
        }
    }

    private fun enterAds() {
        // An unknown version becomes 0, which lies outside 1..27, so the DNS read still runs.
        val sdk = _ui.value.tv?.sdk ?: 0
        // Private DNS needs API 28 or newer.
        if (sdk in 1..27) {
            _ui.update {
                it.copy(ads = AdsState(busy = false, supported = false))
            }
            return
        }
        _ui.update { it.copy(ads = AdsState()) }
        viewModelScope.launch {
            // Null when there is no log or the shell gave no answer; both cases show the "stopped
            // answering" message.
            val read = log?.let { lg -> withShell { shell -> shell.readDns(lg) } }
            trace.line("ads: read $read")
            _ui.update {
                it.copy(
                    ads = AdsState(
                    busy = false,
                    dns = read,
                    message = if (read == null) RestoreUi.Finished(
                        "The TV stopped answering. Check it's on, then try again.",
                        ok = false,
                    ) else null,
                ),
                )
            }
        }
    }

    /** Blocks ads. Taking over another app's DNS asks first. */
    fun blockAds(provider: AdBlockProvider, confirmed: Boolean = false) {
        val ads = _ui.value.ads
        if (ads.busy) return
        val dns = ads.dns
        // Otherwise the provider waits in replacing until cancelReplaceDns clears it or a call
        // with confirmed = true goes through.
        if (dns == null || !dns.someoneElses || confirmed) {
            changeAds { privateDns -> privateDns.block(provider) }
            return
        }
        _ui.update { it.copy(ads = it.ads.copy(replacing = provider)) }
    }

    fun cancelReplaceDns() {
        _ui.update { it.copy(ads = it.ads.copy(replacing = null)) }
    }

    fun unblockAds() = changeAds { privateDns -> privateDns.unblock() }
}
