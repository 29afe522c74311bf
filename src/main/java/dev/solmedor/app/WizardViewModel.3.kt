/*
 * Finds TVs and links to one for the setup wizard. Scanning probes saved TVs, walks the optional
 * demo TV and runs a time-limited network scan, and feeds each hit to connect as a ConnectEvent.
 * Connecting or pairing goes through whichever backend owns the host; a linked shell is read into
 * a snapshot, remembered in the store, and turned into a summary and app labels in the UI state
 * before a WizardEvent is sent. The connection fields are shared by these methods, and disconnect
 * clears most of them and the UI state.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.Backend
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.lists.ModelMatcher
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.Remote
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

class WizardViewModel(
    internal val store: Store,
    internal val trace: Trace,
    internal val real: () -> Backend,
    private val demo: DemoBackend?,
    private val lists: () -> ListCatalog,
) : ViewModel() {

    /**
     * Always changed through update with copy, so coroutines writing different fields at the same
     * time keep each other's changes.
     */
    internal val _ui = MutableStateFlow(UiState())

    /**
     * Held while the shell is read for a snapshot, so reads through that shell run one at a time.
     */
    internal val tvLock = Mutex()

    // ---------- scanning ----------

    private var scanJob: Job? = null
    /**
     * Starting again cancels the previous scan. The probes are children of scanJob, so that cancel
     * stops the saved-TV and demo probes as well.
     */
    private fun startScan() {
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            launch { probeSaved() }                                        // saved TVs
            if (demo != null) launch {                                     // the demo TV
                for (tv in demo.foundTvs()) connect(ConnectEvent.TvFound(tv))
            }
            // the network scan gives up after 20 s
            withTimeoutOrNull(20_000) {
                // The timeout covers only this collect. After 20 s it is cancelled, and the saved
                // and demo probes go on.
                real().scan().collect { connect(ConnectEvent.TvFound(it)) }
            }
        }
    }

    /**
     * The demo backend is used only when one exists and the host equals the demo host; any other
     * TV gets a fresh real() backend.
     */
    internal fun backendFor(tv: FoundTv): Backend =
        if (demo != null && tv.host == DemoBackend.DEMO.host) demo else real()

    // ---------- connect flow ----------

    internal var found: FoundTv? = null
    internal var backend: Backend? = null
    internal var shell: TvShell? = null
    internal var snapshot: TvSnapshot? = null
    internal var list: DebloatList? = null
    internal var log: ActionLog? = null
    private var remote: Remote? = null
    private var remoteShell: TvShell? = null

    private var connectJob: Job? = null
    private var allowTimer: Job? = null

    /**
     * A new attempt cancels any connect or pair still running. The lambda lets the backend report
     * AwaitingAllow while it waits.
     */
    private fun startConnect(tv: FoundTv) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            val b = backendFor(tv)
            val result = b.connect(tv) { connect(ConnectEvent.AwaitingAllow) }
            // onLinked runs before Result is sent, so a successful Result arrives after the
            // fields, summary and wizard event are set.
            if (result.attempt == Attempt.CONNECTED && result.shell != null) onLinked(b, tv, result.shell)
            connect(ConnectEvent.Result(result.attempt, result.message))
        }
    }

    private fun startPair(tv: FoundTv, code: String) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            val b = backendFor(tv)
            val result = b.pair(tv, code)
            if (result.attempt == Attempt.CONNECTED && result.shell != null) onLinked(b, tv, result.shell)
            connect(ConnectEvent.Result(result.attempt, result.message))
        }
    }

    /**
     * backend, shell and found are set before the snapshot, so they stay set even if reading
     * fails.
     */
    private suspend fun onLinked(b: Backend, tv: FoundTv, s: TvShell) {
        backend = b
        shell = s
        found = tv
        val snap = try {
            tvLock.withLock { TvReader.snapshot(s) }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled connect stops quietly instead of showing an
            // error.
            if (e is CancellationException) throw e
            trace.line("snapshot failed: $e")
            _ui.update {
                it.copy(error = "Connected, but the TV didn't answer the way SolmeDor expected. Tap Share logs so we can fix it.")
            }
            // No summary, action log or wizard event is produced in this case.
            return
        }
        snapshot = snap
        // Action logs are kept per TV serial.
        log = store.actionLog(snap.info.serial)

        val summary = TvSummary(
            title = tv.name ?: snap.info.displayName,
            model = tv.model ?: snap.info.displayName,
            host = tv.host,
            serial = snap.info.serial,
            sdk = snap.info.sdk,
            release = snap.info.release,
        )
        store.remember(
            KnownTv(summary.serial, summary.title, summary.model, tv.host, System.currentTimeMillis())
        )
        store.markOnboarded()
        trace.line("tv ${snap.info.displayName} sdk ${snap.info.sdk} home ${snap.home}")

        _ui.update { it.copy(summary = summary) }

        // The match ignores case, so "amazon" in either field counts.
        val amazon = snap.info.manufacturer.equals("Amazon", true) ||
            snap.info.brand.equals("Amazon", true)
        // Labels load before the Connected event is sent.
        loadLabels(snap)
        wizard(WizardEvent.Connected(amazon))
    }

    private fun loadLabels(snap: TvSnapshot) {
        val matches = ModelMatcher.match(snap.info, lists().lists, installed = snap.installed)
        // Only the first match is used. With no match, the list and labels are left as they were.
        val list = matches.firstOrNull()?.list ?: return
        this.list = list
        // On a duplicate package the later entry wins, and new labels replace older ones for the
        // same package.
        val labels = (list.entries + list.optional).associate { it.pkg to AppLabels.label(it.pkg, it.note) }
        _ui.update { it.copy(labels = it.labels + labels) }
    }

    private fun disconnect() {
        scanJob?.cancel(); connectJob?.cancel(); allowTimer?.cancel()
        backend?.close(shell)
        shell = null; snapshot = null
        remote?.close(); remote = null; remoteShell = null
        // Every other field goes back to its UiState default.
        _ui.update {
            UiState(
                wizard = it.wizard,
                update = it.update,
                savedTvs = it.savedTvs,
                online = it.online,
            )
        }
        // Probing saved TVs again refills their state after the reset.
        probeSaved()
    }

}
