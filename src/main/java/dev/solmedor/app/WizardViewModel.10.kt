/*
 * Runs the review step of the cleanup wizard: one UI state flow holds the review, tidy and done
 * screens, and every action here changes it with copy-based updates. Opening the full app list
 * asks the device shell for facts, builds tiered rows from the cached list and snapshot, merges
 * their labels and starts loading icons. Starting a tidy turns the selection into candidates and
 * removal sets and then hands them to runTidy. When the user's own apps are picked, a tidy needs a
 * second call with confirmation.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.core.flow.Step
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.lists.AllApps
import dev.solmedor.core.lists.Candidate
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.lists.Tier
import dev.solmedor.core.ops.TvFactsReport
import dev.solmedor.core.ops.TvSnapshot
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Members used here but declared elsewhere in this class:
//   private fun wizard(event: WizardEvent)
//   private suspend fun <T> withShell(block: suspend (TvShell) -> T): T
//   private fun fetchIcons(pkgs: List<String>)
//   private fun loadApps(message: RestoreUi.Finished?)
//   private suspend fun runTidy(pkgs: List<String>, remove: Set<String>, allowKept: Set<String>)
class WizardViewModel(
    private val lists: () -> ListCatalog,
    private val trace: Trace = Trace(),
) : ViewModel() {

    /**
     * Every change goes through update, so coroutines that write at the same time don't overwrite
     * each other's copies.
     */
    private val _ui = MutableStateFlow(
        UiState()
    )

    /**
     * May be null; it is passed to AllApps.build as it is.
     */
    private var list: DebloatList? = null

    /**
     * While this is null, openAllApps does nothing.
     */
    private var snapshot: TvSnapshot? = null

    /**
     * Cancelled when a tidy starts, so icon loading stops before the run begins.
     */
    private var iconJob: Job? = null

    private fun startTidy(confirmed: Boolean) {
        // Stops a second run while one is busy or outside the review step.
        if (_ui.value.wizard.step != Step.REVIEW || _ui.value.wizard.busy) return
        val r = _ui.value.review
        if (r.backup != BackupStatus.Saved || r.selected.isEmpty()) return

        // If the full list was never opened, rows is empty, so there is nothing to confirm, add or
        // force.
        val rows = r.all?.rows ?: emptyList()
        // The user's own apps among the picks need one confirmation before the run starts.
        val kept = rows
            .filter { it.tier == Tier.YOURS && it.pkg in r.selected }
            .map { it.pkg }
        // For example, picking a YOURS app with confirmed false stores it in review.kept and
        // returns, and a later call with true continues.
        if (kept.isNotEmpty() && !confirmed) {
            _ui.update { it.copy(review = it.review.copy(kept = kept)) }
            return
        }

        iconJob?.cancel()

        // Unlocked rows of the full list join the candidates; the first entry per package wins.
        val trimmed = rows
            .filterNot { it.locked }
            .map { Candidate(it.pkg, it.label, it.note, it.group, it.selected, !it.selected) }
        // Candidates come before extras, and both come before trimmed rows, so for a repeated
        // package the earlier version's fields are kept.
        val all = (r.candidates + r.extra + trimmed).distinctBy { it.pkg }

        val picked = all.filter { it.pkg in r.selected }
        // Picked rows that the list itself keeps.
        val forced = rows
            .filter { it.keptByList && it.pkg in r.selected }
            .map { it.pkg }
            .toSet()
        // The user's own apps are always uninstalled, the rest only with the uninstall option on.
        val remove = (if (r.uninstall) r.selected else emptySet()) + kept
        trace.line("tidy: ${picked.size} apps, uninstall ${remove.size}, kept-by-list picked ${forced.size}")
        // With uninstall off, selected {a,b,c} and kept [c], remove is {c}.
        _ui.update {
            it.copy(
                review = it.review.copy(kept = emptyList()),
                tidy = TidyState(picked),
                done = it.done.copy(shared = false),
            )
        }
        wizard(WizardEvent.StartTidy)
        viewModelScope.launch { runTidy(picked.map { it.pkg }, remove, forced) }
    }

    fun openAllApps() {
        val snap = snapshot
        // Returns if no snapshot exists or the list is already loading or open.
        if (snap == null || _ui.value.review.all != null) return
        // The empty placeholder marks loading and blocks a second launch.
        _ui.update { it.copy(review = it.review.copy(all = AllAppsState())) }
        viewModelScope.launch {
            // If the report is null, nothing is preselected.
            val report: TvFactsReport? = withShell { it.openAllAppsFacts() }
            // Apps the device reports as the user's own start out selected.
            val sel = report
                ?.apps
                ?.filterValues { it.yours }
                ?.keys.orEmpty()
            val all = AllApps.build(
                list = list,
                lists = lists().lists,
                installed = snap.installed,
                disabled = snap.disabled,
                preselect = sel,
                liveProtected = snap.liveProtected,
            )
            trace.line("all apps: ${all.size}, ${all.groupingBy { it.tier }.eachCount()}")
            // In the labels merge, existing entries win over new ones for the same package,
            // because the right-hand map overrides.
            _ui.update {
                it.copy(review = it.review.copy(all = AllAppsState(false, all, report?.apps.orEmpty())), labels = all.associate { r -> r.pkg to r.label } + it.labels)
            }
            // Locked rows get no icons.
            fetchIcons(all.filter { !it.locked }.map { it.pkg })
        }
    }

    /**
     * Setting the list to null lets the next openAllApps rebuild it.
     */
    fun closeAllApps() = _ui.update { it.copy(review = it.review.copy(all = null)) }

    /**
     * Affects only apps that aren't the user's own, since those are always removed.
     */
    fun setUninstall(on: Boolean) = _ui.update { it.copy(review = it.review.copy(uninstall = on)) }

}
