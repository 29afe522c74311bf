/*
 * Runs the review step of a TV clean-up wizard. Once a TV snapshot exists, it saves a backup
 * through the shell, picks the best matching debloat list and builds the candidate apps the user
 * can select. All UI state sits in one MutableStateFlow of UiState, and each method changes it
 * through update and copy, replacing the whole state in one step. The backup call to the TV runs
 * under tvLock. Icons load on the IO dispatcher in their own job. The toggle methods only change
 * the selected set inside the review state.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.Group
import dev.solmedor.core.lists.Grouping
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.lists.ModelMatcher
import dev.solmedor.core.lists.Protected
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * lists is a function, so the catalog is read again on each call. When iconFromApk is null, no
 * icons are ever loaded.
 */
class WizardViewModel(
    private val store: Store,
    private val trace: Trace,
    private val lists: () -> ListCatalog,
    private val iconFromApk: ((String, ByteArray) -> String)?,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())
    /**
     * Holds the running icon load so the next fetchIcons call can cancel it.
     */
    private var iconJob: Job? = null

    private var list: DebloatList? = null
    /**
     * When shell is null, prepareReview returns right after marking the backup as running.
     */
    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null
    /**
     * Stops two TV shell operations that use this lock from running at the same time.
     */
    private val tvLock = Mutex()

    /**
     * Saves a backup of the TV first; only once that succeeds is the best matching
     * list picked and the review filled with its candidates.
     */
    private fun prepareReview(snap: TvSnapshot) {
        viewModelScope.launch {
            _ui.update { it.copy(review = ReviewState(backup = BackupStatus.Running)) }
            val s = shell ?: return@launch

            try {
                val backup = tvLock.withLock {
                    // The current wall-clock time in milliseconds becomes the backup's timestamp.
                    TvReader.backup(s, snap, System.currentTimeMillis())
                }
                store.saveBackup(backup)
                trace.line(
                    "backup saved: ${backup.packages.size} packages, " +
                        "${backup.disabled.size} already off"
                )
            } catch (e: Exception) {
                // Cancellation of viewModelScope is rethrown, so it is never shown as a failed
                // backup.
                if (e is CancellationException) throw e
                trace.line("backup failed: $e")
                _ui.update {
                    it.copy(
                        review = it.review.copy(
                            backup = BackupStatus.Failed(
                                if (e is TvConnectionLost) {
                                    "The TV stopped answering while saving the backup."
                                } else {
                                    "The backup couldn't be saved."
                                },
                            ),
                        ),
                    )
                }
                // Without a backup the review stops here; retryBackup starts it again.
                return@launch
            }

            // Match results are ranked and firstOrNull takes the best one. An empty result means
            // no list fits this TV.
            val top = ModelMatcher.match(snap.info, lists().lists, installed = snap.installed).firstOrNull()
            list = top?.list
            if (top == null) {
                trace.line("no list for ${snap.info.displayName}")
                _ui.update {
                    // The backup is still marked Saved here, because it succeeded before matching.
                    it.copy(review = it.review.copy(backup = BackupStatus.Saved, needsList = true))
                }
                return@launch
            }
            trace.line("list ${top.list.id} score ${top.score} overlap ${top.overlap}")

            // Candidates come from the apps that are installed and not already disabled.
            val all = Grouping.candidates(
                list = top.list,
                installed = snap.installed - snap.disabled,
                liveProtected = snap.liveProtected,
            )
            // Labels of listed apps that are installed but held back as protected or home apps.
            val hidden = (top.list.entries + top.list.optional)
                .asSequence()
                .filter { it.pkg in snap.installed }
                .filter { Protected.isProtected(it.pkg, snap.liveProtected, top.list.keep) || Launchers.isHomeApp(it.pkg) }
                .map { AppLabels.label(it.pkg, it.note) }
                .distinct()
                .sorted()
                .toList()
            // With fewer than five candidates, more are taken from the other lists, leaving out
            // any package the top list already names. For example, 3 candidates trigger
            // moreCandidates, while 5 give an empty list.
            val more = if (all.size < 5) {
                Grouping.moreCandidates(
                    lists = lists().lists,
                    installed = snap.installed - snap.disabled,
                    liveProtected = snap.liveProtected,
                    keep = top.list.keep,
                    alreadyShown = (top.list.entries + top.list.optional).map { it.pkg }.toSet(),
                )
            } else {
                emptyList()
            }
            if (more.isNotEmpty()) {
                trace.line("only ${all.size} on the list; ${more.size} more from other lists")
            }
            // Icons load only for the main candidates here. The extra apps get theirs in
            // showMoreApps.
            fetchIcons(all.map { it.pkg })
            // The first selection is every candidate marked selected by Grouping.
            val selected = all.filter { it.selected }.map { it.pkg }.toSet()
            // New labels are merged into the existing map, so labels added earlier stay. A blank
            // model name becomes null.
            _ui.update { state ->
                val labels = state.labels + all.associate { it.pkg to it.label }
                val model = state.tv?.model?.takeIf { it.isNotBlank() }
                // A fresh ReviewState replaces the old one, which resets needsList and moreShown.
                state.copy(labels = labels, review = ReviewState(
                    backup = BackupStatus.Saved,
                    listTitle = top.list.title,
                    exactMatch = top.exact,
                    candidates = all,
                    selected = selected,
                    hidden = hidden,
                    moreAvailable = more,
                    model = model,
                ))
            }
        }
    }

    /** Runs the backup and review pass again for the current snapshot. */
    fun retryBackup() {
        // Without a snapshot, nothing happens.
        val snap = snapshot ?: return
        prepareReview(snap)
    }

    private fun fetchIcons(pkgs: List<String>) {
        val extract = iconFromApk ?: return
        // Cancelling here means only the most recent request keeps loading, so a call from
        // showMoreApps stops a candidate icon load that is still running.
        iconJob?.cancel()
        iconJob = viewModelScope.launch(Dispatchers.IO) {
            loadIcons(pkgs, store, extract)
        }
    }

    fun toggleApp(pkg: String) {
        _ui.update { s ->
            val r = s.review
            // If the package is already selected it is removed, otherwise it is added.
            val sel = if (pkg in r.selected) r.selected - pkg else r.selected + pkg
            s.copy(review = r.copy(selected = sel))
        }
    }

    fun showMoreApps() {
        val extra = _ui.value.review.moreAvailable
        // With nothing extra available, nothing is logged or changed.
        if (extra.isEmpty()) return
        trace.line("show more apps: ${extra.size}")
        _ui.update { s ->
            val r = s.review
            s.copy(
                labels = s.labels + extra.associate { it.pkg to it.label },
                review = r.copy(moreShown = extra),
            )
        }
        fetchIcons(extra.map { it.pkg })
    }

    fun toggleGroup(group: Group, on: Boolean) {
        _ui.update { s ->
            val r = s.review
            // Only main candidates in the group change. Apps from moreShown keep their selection.
            val pkgs = r.candidates.filter { it.group == group }.map { it.pkg }.toSet()
            val sel = if (on) r.selected + pkgs else r.selected - pkgs
            s.copy(review = r.copy(selected = sel))
        }
    }

    fun startTidy() {
        // Passing false starts a normal tidy. confirmPermanent passes true once the user accepts
        // the permanent preview.
        startTidy(false)
    }

    fun confirmPermanent() {
        startTidy(true)
    }

    fun cancelPermanent() {
        // Emptying permanentPreview closes the preview without starting anything.
        _ui.update { s ->
            s.copy(review = s.review.copy(permanentPreview = emptyList()))
        }
    }

}
