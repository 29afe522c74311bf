/*
 * Drives the TV setup wizard by turning UI calls into WizardEvent or ConnectEvent values and
 * running them through the pure reducers WizardReducer and ConnectMachine. The result is published
 * as one UiState through a StateFlow. A change of wizard step runs that step's side work through
 * onEnter. A change of connection state starts scanning, connecting, pairing or the allow-prompt
 * timer. Background work is kept in Job fields so a later transition can cancel it, and a saved TV
 * picked on Welcome waits in pendingSaved until the Connect step uses it.
 */
package dev.solmedor.app

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.app.data.UpdateCheck
import dev.solmedor.app.data.WallpaperImage
import dev.solmedor.app.net.Backend
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.ConnectMachine
import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.flow.Mode
import dev.solmedor.core.flow.Step
import dev.solmedor.core.flow.TvKind
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.flow.WizardReducer
import dev.solmedor.core.lists.AllApps
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.Candidate
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.Group
import dev.solmedor.core.lists.Grouping
import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.lists.ListEntry
import dev.solmedor.core.lists.ModelMatcher
import dev.solmedor.core.lists.Protected
import dev.solmedor.core.lists.RemoteBar
import dev.solmedor.core.lists.Tier
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.AdBlockProvider
import dev.solmedor.core.ops.Commands
import dev.solmedor.core.ops.DebloatOutcome
import dev.solmedor.core.ops.Debloater
import dev.solmedor.core.ops.DnsState
import dev.solmedor.core.ops.FileSender
import dev.solmedor.core.ops.Finisher
import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover
import dev.solmedor.core.ops.LookFiles
import dev.solmedor.core.ops.PkgResult
import dev.solmedor.core.ops.PrivateDns
import dev.solmedor.core.ops.Remote
import dev.solmedor.core.ops.RemoteKey
import dev.solmedor.core.ops.RestoreOutcome
import dev.solmedor.core.ops.Restorer
import dev.solmedor.core.ops.SendResult
import dev.solmedor.core.ops.ShellSession
import dev.solmedor.core.ops.TextInput
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvFacts
import dev.solmedor.core.ops.TvFactsReport
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import dev.solmedor.core.ops.WraithCheck
import dev.solmedor.core.ops.isOff
import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The apps for the remote's bar, in the order RemoteBar picks. */
fun RemoteState.bar(): List<RemoteApp> {
    // Packages RemoteBar returns that aren't in apps are dropped; duplicate packages keep the last
    // app.
    val byPkg = apps.associateBy { it.pkg }
    return RemoteBar.bar(apps.map { it.pkg }, pinned).mapNotNull { byPkg[it] }
}

/** All apps in the order RemoteBar gives them. */
fun RemoteState.ordered(): List<RemoteApp> {
    val byPkg = apps.associateBy { it.pkg }
    return RemoteBar.order(apps.map { it.pkg }, pinned).mapNotNull { byPkg[it] }
}

/**
 * real and lists are factories, so a Backend or ListCatalog is built only when the code calls
 * them; demo, the APK readers and updates may be absent.
 * lists is a function, so the catalog is read again on each call. When iconFromApk is null, no
 * icons are ever loaded.
 */
class WizardViewModel(
    internal val store: Store,
    internal val trace: Trace,
    internal val real: () -> Backend,
    private val demo: DemoBackend?,
    private val lists: () -> ListCatalog,
    /** apk bytes for the launcher hand-over; null if none are available. */
    private val launcherApk: (HomeApp) -> ByteArray?,
    private val iconFromApk: ((String, ByteArray) -> String?)? = null,
    internal val labelFromApk: ((String, ByteArray) -> String?)? = null,
    private val updates: UpdateCheck? = null,
    // Wallpaper picking reads a file off disk and the photo transform encodes bitmaps.
    private val looks: (String) -> LookFiles? = { null },
    private val photoWallpaper: (PickedFile) -> WallpaperImage? = { null },
    // The photo transform is CPU work.
    private val imageWork: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {
    private companion object {
        const val PHOTO_CONFIG =
            "{\"wallpaper\": true, \"background_color\": \"#000000\", \"dock_glass\": true}"
    }

    private var allowTimer: Job? = null
    // These stay null until a connection is made elsewhere; turnOn and exportLogs check them and
    // skip work when they are missing.
    /**
     * The live link, kept between stages. backend and log must both be set or runHome returns
     * without doing anything; a null shell only makes runHome try reconnect().
     */
    internal var backend: Backend? = null
    private var connectJob: Job? = null
    internal var found: FoundTv? = null
    /**
     * Holds the running icon load so the next fetchIcons call can cancel it. Cancelled when a
     * tidy starts, so icon loading stops before the run begins.
     */
    private var iconJob: Job? = null
    /** The last photo turned into a wallpaper, kept for the plain-words message. */
    private var lastPhoto: WallpaperImage? = null
    /**
     * May be null; it is passed to AllApps.build as it is.
     */
    internal var list: DebloatList? = null
    /**
     * The log and snapshot must be set before check, turn-on and re-tidy do anything; while they
     * are null those calls return silently. changeAds returns at once while log is null, so no ad
     * change can start without a log.
     */
    internal var log: ActionLog? = null
    private var nextFileId = 0
    // Set by connectSaved and cleared when the Connect step starts, so a saved TV is used for one
    // connect only.
    private var pendingSaved: FoundTv? = null
    /**
     * Holds the running Play Store wait so that a new start or cancelPlayStore can stop it.
     */
    private var playStoreJob: Job? = null
    // The live remote session.
    /** One Remote per live shell, reused across button presses. */
    private var remote: Remote? = null
    // The shell the cached remote was built on.
    private var remoteShell: TvShell? = null
    private var rescueJob: Job? = null
    private var scanJob: Job? = null
    private var sendJob: Job? = null
    /**
     * Shared between stages. reconnect replaces shell, and also found when the TV has moved, so
     * read these again after it returns.
     * Cleared together with remote and remoteShell when the connection drops, so the next
     * withRemote call reconnects.
     * Null between closing the old channel and a successful reconnect, after which it holds the
     * new link's shell.
     * When shell is null, prepareReview returns right after marking the backup as running.
     * runTidy sets this to null after a Disconnected outcome, so the next pass of its loop calls
     * reconnect.
     */
    internal var shell: TvShell? = null
    /**
     * Null until a snapshot exists; loadApps and changeApp return early without one.
     * While this is null, openAllApps does nothing.
     * `enterHome` does nothing while this is null, so it must be set before the home step opens.
     */
    internal var snapshot: TvSnapshot? = null

    // The single source of screen state; every change goes through update with copy, so a change
    // to one field never drops another.
    /**
     * Always changed through update with copy, so coroutines writing different fields at the same
     * time keep each other's changes.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Held while the shell is read for a snapshot, so reads through that shell run one at a time.
     * One operation on the adb session at a time.
     */
    // Serialises all TV work; Mutex is not reentrant, so code already inside tvLock must use the
    // raw shell, not a LockedShell.
    internal val tvLock = Mutex()
    /**
     * Insertion order makes this first-in, first-out, and keying by id means re-queuing an id
     * replaces its file instead of adding a duplicate.
     */
    private val queued: LinkedHashMap<Int, PickedFile> = LinkedHashMap()
    private val retryable: MutableMap<Int, PickedFile> = mutableMapOf()
    /**
     * Kept between calls so `installHome` can run again when no offer is showing; `lastDock` stays
     * empty until an offer has been installed.
     */
    private var lastDock: List<String> = emptyList()
    private var lastApp: HomeApp = HomeApp.SIMPLE

    init {
        // If reading saved TVs fails, the list starts empty; sorting by lastSeen puts the most
        // recently used TV first.
        _ui.update { it.copy(savedTvs = runCatching { store.knownTvs() }.getOrDefault(emptyList())
            .sortedByDescending { tv -> tv.lastSeen }) }
        probeSaved()
        // The update check runs on the IO dispatcher and only when an UpdateCheck was supplied.
        updates?.let { check -> viewModelScope.launch(Dispatchers.IO, block = updateCheckBlock(check, this)) }
    }

    /** Hide the current update banner and tell the update check this version was dismissed. */
    fun dismissUpdate() {
        // With no banner showing there is no version to dismiss, so nothing is hidden or recorded.
        val version = _ui.value.update?.version ?: return
        _ui.update { it.copy(update = null) }
        // The banner is hidden at once and the dismissal is recorded off the main thread.
        viewModelScope.launch(Dispatchers.IO) { updates?.dismiss(version) }
    }

    private fun wizard(e: WizardEvent) {
        val beforeState = _ui.value.wizard
        // A null result means the reducer rejected the event, so the screen stays as it is.
        val next = WizardReducer.reduce(beforeState, e) ?: return // reject, keep screen
        // An event that leaves the state unchanged produces no trace line and no step side work.
        if (next != beforeState) {
            val why = e::class.simpleName
            trace.line("wizard ${beforeState.step} -> ${next.step} ($why)")
            _ui.update { it.copy(wizard = next) }
            // Side work runs only when the step itself changes, and it is given the previous step;
            // for example, going Back from REVIEW to HUB runs enterHub.
            if (beforeState.step != next.step) onEnter(next.step, beforeState.step)
        }
    }

    private fun onEnter(step: Step, from: Step) {
        when (step) {
            Step.WELCOME -> disconnect()
            Step.CONNECT -> {
                // A saved TV picked on Welcome connects directly; otherwise scan.
                val saved = pendingSaved
                if (saved != null) {
                    pendingSaved = null
                    connect(ConnectEvent.Pick(saved))
                } else {
                    connect(ConnectEvent.StartScan)
                }
            }
            Step.HUB -> enterHub()
            Step.REVIEW -> {
                // Only a visit from the hub prepares the review again.
                if (from == Step.HUB) snapshot?.let { prepareReview(it) }
            }
            Step.REMOTE -> enterRemote()
            Step.SEND_FILES -> enterFiles()
            Step.HOME_SCREEN -> enterHome()
            Step.CHECK -> recheck()
            Step.SPACE -> enterSpace()
            Step.APPS -> loadApps()
            Step.ADS -> enterAds()
            Step.DONE -> enterDone()
            else -> {}
        }
    }

    fun choose(kind: TvKind) = wizard(WizardEvent.Choose(kind))

    fun connectNew() {
        choose(TvKind.ANDROID_TV)
        // A user who has already been onboarded skips the intro because Ready is sent right away.
        if (store.onboarded()) ready()
    }

    /** Probes the five most recent saved TVs in the background. */
    fun probeSaved() {
        // Because savedTvs is kept newest first, this probes the five most recently used TVs.
        val tvs = _ui.value.savedTvs.take(5)
        if (tvs.isEmpty()) return
        viewModelScope.launch { probeSavedTvs(tvs) }
    }

    fun restoreTapped() = wizard(WizardEvent.RestoreTapped)

    fun ready() = wizard(WizardEvent.Ready)

    fun startOver() = wizard(WizardEvent.StartOver)

    fun openTidy() = wizard(WizardEvent.OpenTidy)

    fun openRemote() = wizard(WizardEvent.OpenRemote)

    fun openFiles() = wizard(WizardEvent.OpenFiles)

    fun openHomeScreen() = wizard(WizardEvent.OpenHomeScreen)

    fun openRestore() = wizard(WizardEvent.OpenRestore)

    fun toHub() = wizard(WizardEvent.ToHub)

    fun openCheck() = wizard(WizardEvent.OpenCheck)

    fun openSpace() = wizard(WizardEvent.OpenSpace)

    fun openAds() = wizard(WizardEvent.OpenAds)

    fun openApps() = wizard(WizardEvent.OpenApps)

    fun connectSaved(tv: KnownTv) {
        pendingSaved = FoundTv(tv.host, tv.title, tv.model, true)
        wizard(WizardEvent.ConnectSaved)
    }

    fun toDone() = wizard(WizardEvent.ToDone)

    fun dismissProblem() {
        _ui.update { it.copy(problem = null) }
    }

    // Returns true when the back press was handled here. A connect sub-screen other than Scanning
    // or Connected goes back inside ConnectMachine, and an open look editor on the home screen is
    // closed.
    fun back(): Boolean {
        val state = _ui.value
        if (state.wizard.step == Step.CONNECT && state.connect !is ConnectState.Scanning &&
            state.connect !is ConnectState.Connected
        ) {
            connect(ConnectEvent.Back)
            return true
        }
        if (state.wizard.step == Step.HOME_SCREEN && state.home is HomeState.Look) {
            closeLook()
            return true
        }
        // Running the reducer first as a dry run lets this return false when the wizard has no
        // back step, so the caller can handle the press.
        if (WizardReducer.reduce(state.wizard, WizardEvent.Back) == null) return false
        wizard(WizardEvent.Back)
        return true
    }

    fun connect(e: ConnectEvent) {
        val before = _ui.value.connect
        val next = ConnectMachine.reduce(before, e)
        // StartScan goes through even when the state does not change, so an explicit rescan
        // restarts the scan.
        if (next == before && e !is ConnectEvent.StartScan) return
        if (next.javaClass != before.javaClass) {
            trace.line("connect ${before::class.simpleName} -> ${next::class.simpleName}")
        }
        _ui.update { it.copy(connect = next) }
        val scanning = next is ConnectState.Scanning
        // Any state other than Scanning stops a scan that is running.
        if (!scanning) scanJob?.cancel()
        // A scan starts on entering Scanning, or when StartScan or Back lands in Scanning again.
        if (scanning && (e is ConnectEvent.StartScan || e is ConnectEvent.Back || before !is ConnectState.Scanning)) {
            startScan()
        }
        // A new connect attempt starts only on entering Connecting or when the target TV changes,
        // so a repeated Connecting state does not start a second attempt.
        if (next is ConnectState.Connecting && (before !is ConnectState.Connecting || before.tv != next.tv)) {
            startConnect(next.tv)
        }
        if (next is ConnectState.Pairing && next.busy && (before !is ConnectState.Pairing || !before.busy)) {
            // The cast expects the event that made pairing busy to be SubmitCode; any other event
            // that did so would fail the cast.
            startPair(next.tv, (e as ConnectEvent.SubmitCode).code)
        }
        val pressAllow = next is ConnectState.PressAllow
        // The timer is started only on the move from Connecting to PressAllow, and any earlier
        // timer is cancelled first.
        if (pressAllow && before is ConnectState.Connecting) {
            allowTimer?.cancel()
            // After 30 s on the allow prompt, offer a retry.
            allowTimer = viewModelScope.launch {
                delay(30_000L)
                connect(ConnectEvent.AllowRetryAvailable)
            }
        }
        // Leaving PressAllow cancels the timer, so a retry offer is not sent once the prompt has
        // been answered.
        if (!pressAllow) allowTimer?.cancel()
    }

    /*
     * Finds TVs and links to one for the setup wizard. Scanning probes saved TVs, walks the optional
     * demo TV and runs a time-limited network scan, and feeds each hit to connect as a ConnectEvent.
     * Connecting or pairing goes through whichever backend owns the host; a linked shell is read into
     * a snapshot, remembered in the store, and turned into a summary and app labels in the UI state
     * before a WizardEvent is sent. The connection fields are shared by these methods, and disconnect
     * clears most of them and the UI state.
     */

    // ---------- scanning ----------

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
            // The scan has ended, by the timeout or because the scan flow completed.
            connect(ConnectEvent.ScanDone)
        }
    }

    /**
     * The demo backend is used only when one exists and the host equals the demo host; any other
     * TV gets a fresh real() backend.
     */
    internal fun backendFor(tv: FoundTv): Backend =
        if (demo != null && tv.host == DemoBackend.DEMO.host) demo else real()

    // ---------- connect flow ----------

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
                it.copy(problem = "Connected, but the TV didn't answer the way SolmeDor expected. Tap Share logs so we can fix it.")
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

        _ui.update { it.copy(tv = summary) }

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

    /*
     * Runs a TV setup wizard: it holds the live backend link and shell to one TV, rebuilds that link
     * when it drops, and drives a remote control screen over it. All screen state lives in one UiState
     * flow that is changed only through update. The remote screen loads the TV's launchable apps once,
     * names and sorts them, loads the pinned bar saved under the TV's serial, then fetches icons. Key
     * presses and typing go through a single Remote that is rebuilt only when the shell object
     * changes.
     */

    /**
     * Rebuild one clean link to the same TV after something on its side broke the old one.
     * It redials the host up to eight times, three seconds apart; after the fourth failed try
     * it spends at most six seconds looking for the TV under its announced name, in case its
     * address changed. Never more than one live shell: the dead one is torn down before
     * anything new is dialled.
     */
    private suspend fun reconnect(): Boolean {
        val backend = backend ?: return false
        // tv is a var because a TV found at a new address replaces it, and the later tries dial
        // that address.
        var tv = found ?: return false
        val old = shell
        // The old shell is closed and cleared before any dial, so shell stays null for the whole
        // retry loop.
        this.backend?.close(old)
        shell = null
        trace.line("reconnecting to ${tv.host}")
        // attempt runs from 0 to 7, so a success on the first dial logs "after 1 tries".
        repeat(8) { attempt ->
            val link = backend.connect(tv) { }
            if (link.attempt == Attempt.CONNECTED && link.shell != null) {
                shell = link.shell
                trace.line("reconnected after ${attempt + 1} tries")
                return true
            }
            // attempt 3 is the fourth failed dial. Discovery runs only then, and only if the TV
            // announced a name.
            if (attempt == 3) {
                tv.name?.let { name ->
                    // A moved TV is found by the name it announces under.
                    withTimeoutOrNull(6_000) {
                        backend
                            .scan()
                            .firstOrNull { it.name == name && (it.host != tv.host || it.tlsPort != tv.tlsPort) }
                    }?.let {
                        // found is updated too, so the new host and ports outlive this call.
                        tv = tv.copy(host = it.host, tlsPort = it.tlsPort, pairPort = it.pairPort)
                        found = tv
                        trace.line("tv moved to ${tv.host}")
                    }
                }
            }
            // This wait also follows the eighth failure, before the method gives up.
            delay(3_000)
        }
        trace.line("reconnect gave up")
        return false
    }

    private fun enterHub() {
        _ui.update {
            // Rebuilding RemoteState keeps only apps and pinned, so every other remote field
            // returns to its default when the hub opens.
            it.copy(
                done = it.done.copy(records = log?.records() ?: emptyList()),
                remote = RemoteState(apps = it.remote.apps, pinned = it.remote.pinned),
            )
        }
        _ui.update {
            it.copy(
                // Keeps the current list if the store can't be read.
                savedTvs = runCatching { store.knownTvs() }.getOrDefault(it.savedTvs)
                    .sortedByDescending { tv -> tv.lastSeen },
            )
        }
    }

    // --- Live remote -----------------------------------------------------------------

    private fun remoteFor(s: TvShell): Remote {
        // Reuse is decided by identity, not equality. A new shell after reconnect closes the old
        // Remote and opens a fresh one, and remote is set whenever remoteShell is.
        if (remoteShell !== s) {
            remote?.close()
            remote = Remote(s)
            remoteShell = s
        }
        return remote!!
    }

    /** Open the remote: list the TV's apps, and load the pinned bar for this TV. */
    private fun enterRemote() {
        // Apps load only once. An empty list, including one from a failed listing, is fetched
        // again on the next entry.
        if (_ui.value.remote.apps.isNotEmpty()) return
        _ui.update { it.copy(remote = it.remote.copy(loadingApps = true)) }
        viewModelScope.launch {
            // The list is empty when withRemote yields null.
            val apps = withRemote { r -> loadRemoteApps(r) } ?: emptyList()
            // Prefer the label already known for a package; fall back to a guessed one.
            val labels = _ui.value.labels
            val named = apps.map { app ->
                RemoteApp(app.pkg, app.component, labels[app.pkg] ?: AppLabels.label(app.pkg))
            }.sortedBy { it.label }
            // pinned is null when the TV has no serial or the store read fails.
            val pinned = _ui.value.tv?.serial?.let { runCatching { store.pinnedApps(it) }.getOrNull() }
            _ui.update {
                it.copy(
                    remote = it.remote.copy(
                        apps = named,
                        pinned = pinned,
                        loadingApps = false,
                    ),
                )
            }
            // Icons are fetched after the state is published, so the app list shows before any
            // icons arrive.
            fetchIcons(named.map { it.pkg })
        }
    }

    /** One TV key. Fire-and-forget over the long-lived shell, so the click returns at once. */
    fun press(key: RemoteKey) {
        viewModelScope.launch { withRemote { it.press(key) } }
    }

    /** Send typed text; warns first when some characters can't be typed on the TV. */
    fun type(text: String) {
        val unsupported = TextInput.unsupported(text)
        if (unsupported) {
            _ui.update {
                it.copy(
                    remote = it.remote.copy(
                        message = "Some characters (like emoji or accents) can't be typed on the TV and were left out.",
                    ),
                )
            }
        }
        // The message is set before the send, and the text is passed on unchanged.
        viewModelScope.launch { withRemote { it.type(text) } }
    }

    private fun setPinned(next: List<String>) {
        _ui.update { it.copy(remote = it.remote.copy(pinned = next)) }
        // The screen takes the new pins first. A failed save is swallowed, so the screen and the
        // store can differ.
        _ui.value.tv?.serial?.let { runCatching { store.savePinned(it, next) } }
    }

    /** Pin or unpin one app, by its real package name. */
    fun togglePin(pkg: String) {
        val r = _ui.value.remote
        // toggle receives every listed package and the current pins, and its result replaces the
        // whole pinned list.
        setPinned(RemoteBar.toggle(r.apps.map { it.pkg }, r.pinned, pkg))
    }

    /*
     * Drives the wizard's TV side: checking what is turned off, turning helpers back on, tidying
     * again, and sending remote commands. Work runs in viewModelScope, and every result lands in the
     * single _ui state, with progress flags raised before a launch and cleared after it. TV access
     * goes through withShell or withRemote, which return null instead of throwing when the TV can't be
     * reached, so each caller turns null into a "stopped answering" message. Tidying and turning on
     * both end by calling runCheck, so the shown report follows the last change.
     */

    fun movePin(pkg: String, delta: Int) {
        val remote = _ui.value.remote
        // RemoteBar.move gets every app's package in order plus the current pins, and setPinned
        // stores the pin list it returns.
        setPinned(RemoteBar.move(remote.apps.map { it.pkg }, remote.pinned, pkg, delta))
    }

    fun launchApp(app: RemoteApp) {
        viewModelScope.launch {
            withRemote { r -> r.launchRemoteApp(app) }
        }
    }

    fun dismissRemoteMessage() {
        _ui.update { it.copy(remote = it.remote.copy(message = null)) }
    }

    /**
     * Runs [block] on the live [Remote], connecting first if needed. A
     * dropped connection ([TvConnectionLost]) drops the stale remote and is
     * tried once more; a second drop or a failed reconnect ends as a message
     * and a null result.
     */
    private suspend fun <T> withRemote(block: suspend (Remote) -> T): T? {
        // At most two tries: a drop on the first clears the cached connection, and the second try
        // reconnects from scratch.
        for (attempt in 0 until 2) {
            val tv = shell
                ?: run {
                    // The reconnecting flag is raised only while reconnect runs.
                    _ui.update { s -> s.copy(remote = s.remote.copy(reconnecting = true)) }
                    val connected = reconnect()
                    _ui.update { s -> s.copy(remote = s.remote.copy(reconnecting = false)) }
                    if (connected) shell else null
                } ?: break
            try {
                return block(remoteFor(tv))
            } catch (e: TvConnectionLost) {
                trace.line("remote: ${e.message}")
                // Only TvConnectionLost is caught; any other exception from block reaches the
                // caller.
                remote?.close()
                remote = null
                remoteShell = null
                shell = null
            }
        }
        _ui.update {
            it.copy(
                remote = it.remote.copy(message = "The TV stopped answering. Check it's on and on the same network."),
            )
        }
        return null
    }

    /** Runs the check against the TV and keeps the report. */
    private fun runCheck() {
        // With no log the call returns before running is set, so no running flag is left on.
        val l = log ?: return
        _ui.update { it.copy(check = it.check.copy(running = true)) }
        viewModelScope.launch {
            val report = withShell { tv -> runCheckReport(tv, l) }
            trace.line("check: $report")
            _ui.update {
                it.copy(
                    check =
                        it.check.copy(
                            running = false,
                            report = report,
                            message =
                                if (report == null) {
                                    RestoreUi.Finished(
                                        "The TV stopped answering. Check it's on and on the same network.",
                                        ok = false,
                                    )
                                } else {
                                    // A good report keeps the existing message, so the re-tidy
                                    // result survives the check that follows it.
                                    it.check.message
                                },
                        ),
                )
            }
        }
    }

    /** Turns [pkg] back on, then runs the check again. */
    fun turnOnRemoteHelper(pkg: String) {
        val l = log ?: return
        // Refuses to start while a check is running, so two turn-ons can't overlap.
        if (_ui.value.check.running) return
        _ui.update { it.copy(check = it.check.copy(running = true)) }
        viewModelScope.launch {
            val outcome = withShell { tv -> restoreOnly(tv, l, pkg) }
            trace.line("turn on remote helper $pkg: $outcome")
            // The outcome is only traced; running is cleared here and runCheck raises it again at
            // once.
            _ui.update { it.copy(check = it.check.copy(running = false)) }
            runCheck()
        }
    }

    /**
     * Tidies the check report's toTidy list again with the saved snapshot,
     * then runs the check again.
     */
    fun retidy() {
        val report = _ui.value.check.report ?: return
        val l = log ?: return
        val snap = snapshot ?: return
        if (report.toTidy.isEmpty()) return
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(check = it.check.copy(retidying = true, message = null)) }
        viewModelScope.launch {
            val outcome = withShell { tv -> retidyOutcome(tv, snap, l, report) }
            trace.line("re-tidy: $outcome")
            // Counts the results that are now off, and a null outcome counts 0. For 1 the message
            // reads "1 app", for 3 it reads "3 apps".
            val turnedOff = outcome?.results?.count { it.isOff() } ?: 0
            _ui.update {
                it.copy(
                    check =
                        it.check.copy(
                            retidying = false,
                            message =
                                when (outcome) {
                                    is DebloatOutcome.Finished ->
                                        RestoreUi.Finished(
                                            "Tidy again: $turnedOff ${if (turnedOff == 1) "app" else "apps"} turned off.",
                                            ok = true,
                                        )
                                    is DebloatOutcome.Stopped ->
                                        RestoreUi.Finished("Stopped: ${outcome.reason}", ok = false)
                                    else ->
                                        RestoreUi.Finished(
                                            "The TV stopped answering. Check it's on, then try again.",
                                            ok = false,
                                        )
                                },
                        ),
                )
            }
            // Busy is cleared before the follow-up check, which shows its own running flag.
            wizard(WizardEvent.Busy(false))
            runCheck()
        }
    }

    /*
     * Runs a TV reboot test: it sends a reboot over the current shell, drops that shell, then polls
     * the backend until the TV accepts a new connection, reporting progress through the UI state flow.
     * The found TV, shell and snapshot are shared state that the test replaces, and each TV command or
     * read here goes through tvLock. Busy events bracket the run, and a successful return leads to a
     * fresh snapshot and another check.
     */

    /** Run the actual reboot, wait for the TV to come back, then re-verify. */
    fun rebootTest() {
        // Without a backend or a found TV the call returns before any UI change.
        val bk = backend ?: return
        val target = found ?: return
        // Mark the wizard busy while the reboot and the wait run; cleared when the wait ends.
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(check = it.check.copy(rebooting = "Restarting your TV…", message = null)) }
        viewModelScope.launch {
            // Send the reboot under the lock; a failure is ignored and the channel is closed anyway.
            shell?.let { runCatching { tvLock.withLock { it.run(Commands.REBOOT) } } }
            bk.close(shell)
            shell = null
            trace.line("reboot test: restarting")
            // Wait before polling.
            delay(15_000)
            // Poll every 5 s, up to 36 tries, until a connection with a shell succeeds.
            var back = false
            repeat(36) { attempt ->
                if (!back) {
                    // Minutes remaining for the tries still left, 5 s apart.
                    _ui.update {
                        // Example: on attempt 0, (35-0)*5/60+1 = 175/60+1 = 3 min; from attempt 24
                        // on it shows 1 min, since integer division rounds down.
                        it.copy(check = it.check.copy(rebooting = "Waiting for your TV to start… ${(35 - attempt) * 5 / 60 + 1} min left"))
                    }
                    // A failed connect counts as "not up yet" rather than aborting the whole test.
                    val link = runCatching {
                        bk.connect(target) {}
                    }.getOrNull()
                    // Only a CONNECTED link that carries a shell counts; once back is true the
                    // remaining iterations do nothing.
                    if (link != null && link.attempt == Attempt.CONNECTED && link.shell != null) {
                        shell = link.shell
                        back = true
                    } else {
                        delay(5_000)
                    }
                }
            }
            trace.line("reboot test: back=$back")
            if (back) {
                // Fresh read under the lock.
                runCatching { tvLock.withLock { shell?.let { snapshot = TvReader.snapshot(it) } } }
            }
            _ui.update {
                it.copy(
                    check = it.check.copy(
                        rebooting = null,
                        message = if (back) null else RestoreUi.Finished(
                            "Your TV hasn't come back yet. Check it's on, then reconnect from " +
                                "the first screen.",
                            false,
                        ),
                    )
                )
            }
            wizard(WizardEvent.Busy(false))
            // The check starts only after the busy flag is cleared.
            if (back) runCheck()
        }
    }

    /*
     * Runs a setup wizard over a TV's adb shell. UI state lives in one MutableStateFlow that each
     * action updates. Shell work runs in viewModelScope coroutines, one at a time under tvLock. A
     * rescue loop keeps trying a saved TV and restores it, and the rescue step shows how it went.
     * Picked files get sequential ids, join the visible list and both pending maps, and are sent by a
     * single drainQueue job.
     */

    /**
     * Runs [block] against the live shell under the adb lock, reconnecting if the TV went away.
     * Gives up after two lost connections.
     */
    private suspend fun <T> withShell(block: suspend (TvShell) -> T): T? {
        repeat(2) {
            // Uses the current shell, or reconnects and reads it again, and returns null if
            // neither gives one. After a loss, the second pass reconnects because shell was
            // cleared.
            val s = shell ?: (if (reconnect()) shell else null) ?: return null
            try {
                // The return inside withLock exits withShell with the block's result.
                tvLock.withLock { return block(s) }
            } catch (lost: TvConnectionLost) {
                trace.line("lost: ${lost.message}")
                // Clearing shell makes the next pass reconnect, and after two losses the result is
                // null.
                shell = null
            }
        }
        return null
    }

    fun startRescue(saved: KnownTv) {
        wizard(WizardEvent.OpenRescue)
        // Cancels any earlier rescue loop, so only one loop updates state.
        rescueJob?.cancel()
        _ui.update { it.copy(rescue = RescueState(saved)) }
        // The wizard stays on the rescue step, which shows the attempts and then the result.
        rescueJob = viewModelScope.launch { rescueLoop(saved) }
    }

    fun recheck() {
        // Clears the last error before running the check again.
        _ui.update { it.copy(check = it.check.copy(message = null)) }
        runCheck()
    }

    fun stopRescue() {
        rescueJob?.cancel()
        wizard(WizardEvent.Back)
    }

    /** Reads the TV's free space for the files step. */
    private fun enterFiles() {
        // Skip while the files step is busy.
        if (_ui.value.files.busy) return
        viewModelScope.launch {
            // Unlike withShell, this skips the work when there is no shell and never reconnects.
            val s = shell ?: return@launch
            // Any failure, including a lost connection, leaves freeBytes null.
            val free = runCatching {
                tvLock.withLock { FileSender(s).freeBytes() }
            }.getOrNull()
            _ui.update { u -> u.copy(files = u.files.copy(freeBytes = free)) }
        }
    }

    /** Queue a picked batch of files for the active TV. Each becomes its own list entry. */
    fun sendFiles(picked: List<PickedFile>) {
        if (picked.isEmpty()) return
        // Ids continue across batches, so two batches of two files get ids 0, 1 and then 2, 3.
        val items = picked.map { SendItem(nextFileId++, it.name, it.size) }
        val byId = items.zip(picked).associate { (item, file) -> item.id to file }
        _ui.update { u -> u.copy(files = u.files.copy(items = u.files.items + items)) }
        // A running job gets the new files through the maps. Otherwise a new drain job is started.
        if (sendJob?.isActive == true) {
            queued += byId
            retryable += byId
            return
        }
        queued += byId
        retryable += byId
        sendJob = viewModelScope.launch { drainQueue() }
    }

    /*
     * Sends picked files to the TV one at a time from a queue, writing each item's progress and final
     * status into the UI state flow. retryFile adds to the queue and starts drainQueue only when no
     * send job is active, and cancelFile removes entries from the queue. drainQueue runs each send
     * under tvLock and returns to the files screen once the queue is empty.
     */

    /** Sends queued files one by one, then returns to the files screen. */
    private suspend fun drainQueue() {
        while (queued.isNotEmpty()) {
            val (id, file) = queued.entries.first()
            queued.remove(id)
            // An item cancelled after being queued is skipped without sending.
            if (_ui.value.files.items.firstOrNull { it.id == id }?.status == SendStatus.CANCELLED) continue
            setItem(id) { it.copy(status = SendStatus.SENDING) }
            // Starts as Disconnected, so if no shell can be obtained the loop breaks at once and
            // the item ends FAILED.
            var result: SendResult = SendResult.Disconnected
            var attempts = 0
            // At most two attempts; a dropped link clears the shell so the next attempt reconnects.
            while (attempts < 2) {
                val tv = shell ?: if (reconnect()) shell else null
                if (tv == null) break
                result = tvLock.withLock {
                    val sender = FileSender(tv)
                    // If listing existing names fails, the send still goes ahead with an empty
                    // set.
                    val taken = runCatching { sender.takenNames() }.getOrDefault(emptySet()).toMutableSet()
                    sender.send(file.name, file.size, file.open, taken) { sent ->
                        setItem(id) { it.copy(sent = sent) }
                    }
                }
                if (result is SendResult.Disconnected) {
                    shell = null
                    attempts++
                } else {
                    break
                }
            }
            trace.line("send ${file.size} bytes: $result")
            setItem(id) {
                when (val r = result) {
                    is SendResult.Sent -> it.copy(
                        sent = it.size,
                        status = SendStatus.SENT,
                        savedAs = r.remotePath.substringAfterLast('/'),
                    )
                    is SendResult.NoSpace -> it.copy(status = SendStatus.NO_SPACE)
                    SendResult.Disconnected -> it.copy(status = SendStatus.FAILED)
                }
            }
        }
        enterFiles()
    }

    fun cancelFile(id: Int) {
        queued.remove(id)
        // Only a WAITING item turns CANCELLED, and any other status is left unchanged.
        setItem(id) { if (it.status == SendStatus.WAITING) it.copy(status = SendStatus.CANCELLED) else it }
    }

    fun retryFile(id: Int, file: PickedFile? = null) {
        val item = _ui.value.files.items.firstOrNull { it.id == id } ?: return
        val picked = file ?: retryable[id] ?: return
        setItem(id) { item.copy(sent = 0L, status = SendStatus.WAITING) }
        queued[id] = picked
        // A running drain re-checks the queue on every pass, so it picks up this entry without a
        // second job.
        if (sendJob?.isActive == true) return
        sendJob = viewModelScope.launch { drainQueue() }
    }

    /**
     * An id that matches no item leaves the list unchanged.
     */
    private fun setItem(id: Int, f: (SendItem) -> SendItem) {
        _ui.update { state ->
            state.copy(files = state.files.copy(items = state.files.items.map { if (it.id == id) f(it) else it }))
        }
    }
    /*
     * Runs the review step of a TV clean-up wizard. Once a TV snapshot exists, it saves a backup
     * through the shell, picks the best matching debloat list and builds the candidate apps the user
     * can select. All UI state sits in one MutableStateFlow of UiState, and each method changes it
     * through update and copy, replacing the whole state in one step. The backup call to the TV runs
     * under tvLock. Icons load on the IO dispatcher in their own job. The toggle methods only change
     * the selected set inside the review state.
     */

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
                    it.copy(review = it.review.copy(backup = BackupStatus.Saved, noList = true))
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
            val more = if (all.size < ReviewState.FEW) {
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
                // A fresh ReviewState replaces the old one, which resets noList and extra.
                state.copy(labels = labels, review = ReviewState(
                    backup = BackupStatus.Saved,
                    listTitle = top.list.title,
                    exact = top.exact,
                    candidates = all,
                    selected = selected,
                    kept = hidden,
                    moreAvailable = more,
                    yourTv = model,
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
            loadIcons(pkgs, extract)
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
                review = r.copy(extra = extra),
            )
        }
        fetchIcons(extra.map { it.pkg })
    }

    fun toggleGroup(group: Group, on: Boolean) {
        _ui.update { s ->
            val r = s.review
            // Only main candidates in the group change. Apps from extra keep their selection.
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
        // Emptying confirmPermanent closes the preview without starting anything.
        _ui.update { s ->
            s.copy(review = s.review.copy(confirmPermanent = emptyList()))
        }
    }

    /*
     * Runs the review step of the cleanup wizard: one UI state flow holds the review, tidy and done
     * screens, and every action here changes it with copy-based updates. Opening the full app list
     * asks the device shell for facts, builds tiered rows from the cached list and snapshot, merges
     * their labels and starts loading icons. Starting a tidy turns the selection into candidates and
     * removal sets and then hands them to runTidy. When the user's own apps are picked, a tidy needs a
     * second call with confirmation.
     */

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
        // For example, picking a YOURS app with confirmed false stores it in review.confirmPermanent
        // and returns, and a later call with true continues.
        if (kept.isNotEmpty() && !confirmed) {
            _ui.update { it.copy(review = it.review.copy(confirmPermanent = kept)) }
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
                review = it.review.copy(confirmPermanent = emptyList()),
                tidy = TidyState(picked),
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
            val report: TvFactsReport? = withShell { it.openAllReadFacts() }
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

    /*
     * Holds the wizard's screen state in one flow and carries out per-app and ad-blocking changes on
     * the TV through shell calls. App changes need a snapshot and an action log already in place. Each
     * change marks its package busy, runs the debloat, turns the outcome into a message and reloads
     * the whole app list with that message. The ad screen reads the current DNS state first, and
     * blocking pauses for confirmation when that state is flagged as someone else's.
     */

    /** Re-reads the TV and rebuilds the app list, showing [message] alongside it. */
    private fun loadApps(message: RestoreUi.Finished? = null) {
        val snap = snapshot ?: return
        _ui.update { it.copy(apps = AppsState(message = message)) }
        viewModelScope.launch {
            // A failed shell read keeps the previous snapshot, so rows can still be built.
            val fresh = withShell { shell -> shell.readSnapshot() } ?: snap
            snapshot = fresh
            val report = withShell { shell -> shell.readFacts() }
            val yours = report?.apps.orEmpty().filterValues { it.yours }.keys
            val rows = AllApps.build(
                list = list,
                lists = lists().lists,
                installed = fresh.installed,
                disabled = fresh.disabled,
                preselect = yours,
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
        _ui.update { it.copy(apps = it.apps.copy(open = pkg)) }
    }

    fun closeApp() {
        _ui.update { it.copy(apps = it.apps.copy(open = null)) }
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
        _ui.update { it.copy(apps = it.apps.copy(open = null, busy = pkg, message = null)) }
        viewModelScope.launch {
            val outcome = withShell { shell ->
                debloatOutcomeRunner(this@WizardViewModel, snap, lg, pkg, allowed, wantUninstall)(shell)
            }
            trace.line("app $pkg uninstall=$wantUninstall: $outcome")
            val label = _ui.value.labels[pkg] ?: row.label
            // True only when the outcome is Finished and its first result is off; a null outcome,
            // any other outcome or an empty result list gives false.
            val turnedOff = (outcome as? DebloatOutcome.Finished)?.results?.firstOrNull()?.let { it.isOff() } ?: false
            // Order matters: a YOURS app that turned off under uninstall gets "is uninstalled.",
            // while an app in any other tier under uninstall gets "uninstalled for this TV".
            val message = when {
                outcome == null -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same " +
                        "network, then try again.",
                    ok = false,
                )
                turnedOff && wantUninstall && row.tier == Tier.YOURS -> RestoreUi.Finished("$label is uninstalled.", ok = true)
                turnedOff && wantUninstall -> RestoreUi.Finished("$label is uninstalled for this TV. Restore brings it back.", ok = true)
                turnedOff -> RestoreUi.Finished("$label is off. Turn it back on from Restore or the clean-up summary.", ok = true)
                else -> RestoreUi.Finished("$label wouldn't turn off, so it was left as it was.", ok = false)
            }
            loadApps(message)
        }
    }

    private fun enterAds() {
        // An unknown version becomes 0, which lies outside 1..27, so the DNS read still runs.
        val sdk = _ui.value.tv?.sdk ?: 0
        // Private DNS needs API 28 or newer.
        if (sdk in 1..27) {
            _ui.update {
                it.copy(ads = AdsState(loading = false, busy = false, supported = false))
            }
            return
        }
        _ui.update { it.copy(ads = AdsState()) }
        viewModelScope.launch {
            // Null when there is no log or the shell gave no answer; both cases show the "stopped
            // answering" message.
            val read = log?.let { lg -> withShell(enterAdsDns(lg)) }
            trace.line("ads: read $read")
            _ui.update {
                it.copy(
                    ads = AdsState(
                    loading = false,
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
        // Otherwise the provider waits in confirmReplace until cancelReplaceDns clears it or a call
        // with confirmed = true goes through.
        if (dns == null || !dns.someoneElses || confirmed) {
            changeAds(blockAdsAction(provider))
            return
        }
        _ui.update { it.copy(ads = it.ads.copy(confirmReplace = provider)) }
    }

    fun cancelReplaceDns() {
        _ui.update { it.copy(ads = it.ads.copy(confirmReplace = null)) }
    }

    fun unblockAds() = changeAds { privateDns -> unblockAds(privateDns) }

    /*
     * Runs the TV tuning actions behind a wizard, turning ad blocking on or off through private DNS
     * and reading and clearing app caches, and publishes every outcome into one UI state flow. Each
     * action sets a busy flag, does its TV work in viewModelScope and ends by storing a
     * RestoreUi.Finished message. A null result from withShell is treated as the TV not answering. The
     * Space step starts at enterSpace, which resets the state and reads it; clearCaches then streams
     * freed megabytes into that state and ends by calling readSpace again with its closing message.
     */

    /**
     * Applies an ad-blocking change on the TV, then reports whether the TV took it.
     * A null provider from [block] means ad blocking was turned off.
     */
    private fun changeAds(block: suspend (PrivateDns) -> Pair<DnsState, AdBlockProvider?>) {
        val lg = log ?: return
        _ui.update { it.copy(ads = it.ads.copy(busy = true, confirmReplace = null, message = null)) }
        viewModelScope.launch {
            val r = withShell { shell -> block(PrivateDns(shell, lg)) }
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
                it.copy(ads = it.ads.copy(dns = dns ?: it.ads.dns, busy = false, message = finished))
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
        val facts = withShell { shell -> shell.readSpaceFacts() }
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
                    loading = false, storage = storage, topCache = apps, message = message,
                    estimated = !cleared
                )
            )
        }
    }

    /** Free up space: clears app caches on the TV, showing the space freed as it goes. */
    fun clearCaches() {
        // Stops a second clear from starting while one is running.
        if (_ui.value.space.clearing) return
        _ui.update { it.copy(space = it.space.copy(clearing = true, progressMb = 0, message = null)) }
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
                        state.copy(space = state.space.copy(storage = storage, progressMb = freed))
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

    /*
     * Runs a device clean-up and reports its progress through the shared _ui state flow. runTidy loops
     * over connection attempts until the Debloater finishes or stops, or until a reconnect fails, and
     * every per-package result passes through record. Each attempt holds tvLock, so the clean-up's
     * commands cannot interleave with other TV commands. After a finished run, launcherPossible and
     * homeTested decide whether a replacement home screen is offered and whether to warn. Every exit,
     * except a missing prerequisite, sends the wizard a TidyEnded event.
     */

    /**
     * Runs the clean-up over [pkgs], disabling [remove] and letting [allowKept] through the keep list.
     * A dropped connection is retried by reconnecting; if that fails the run stops with a message.
     */
    private suspend fun runTidy(
        pkgs: List<String>,
        remove: Set<String> = emptySet(),
        allowKept: Set<String> = emptySet(),
    ) {
        // If the snapshot, log or backend is missing, the run ends silently, with no message and
        // no TidyEnded event.
        val snapshot = this.snapshot ?: return
        val log = this.log ?: return
        val backend = this.backend ?: return
        while (true) {
            // Reuse the current shell, or try to reconnect when there is none.
            val activeShell = shell ?: if (reconnect()) shell!! else null
            if (activeShell == null) {
                // Clearing reconnecting lets the UI show the abort message instead of a
                // reconnecting state. The event uses the same arguments as the Stopped branch.
                _ui.update { ui -> ui.copy(tidy = ui.tidy.copy(
                    reconnecting = false,
                    stopReason = "SolmeDor lost the connection to your TV and couldn't get it back. " +
                            "Everything done so far is saved, and Restore puts it back.")) }
                wizard(WizardEvent.TidyEnded(true, false))
                return
            }
            _ui.update { ui -> ui.copy(tidy = ui.tidy.copy(reconnecting = false)) }
            // A new Debloater is built on each pass so that it uses the shell just obtained. Its
            // awaitSave callback marks the run as saving and waits backend.saveWaitMs.
            val debloater = Debloater(
                activeShell,
                log,
                awaitSave = { _ ->
                    _ui.update { ui -> ui.copy(tidy = ui.tidy.copy(saving = true)) }
                    delay(backend.saveWaitMs)
                },
            )
            // The package set passed here is the keep list minus allowKept, or nothing if there is
            // no list. For example, keep {a, b} with allowKept {b} passes {a}.
            val outcome = tvLock.withLock {
                debloater.run(
                    pkgs,
                    snapshot.liveProtected,
                    (list?.keep ?: emptySet()) - allowKept,
                    { r -> record(r) },
                    remove,
                )
            }
            trace.line("clean-up: ${outcome::class.simpleName}, ${outcome.disabledCount} off")
            when (outcome) {
                is DebloatOutcome.Finished -> {
                    // Example: if the bundled APK is present and the home package is in
                    // KNOWN_STOCK, this is true and no warning can be raised. If the APK is absent
                    // and the TV is not a Fire TV, the warning depends on homeTested.
                    val launcherPossible = launcherPossible()
                    // Warn when no home screen can be offered and the current one isn't known to work.
                    val homeUntestedWarning = !launcherPossible &&
                            _ui.value.wizard.kind != TvKind.FIRE_TV &&
                            !homeTested()
                    if (homeUntestedWarning) {
                        trace.line("home ${this.snapshot?.home} untested: no home screen offered")
                    }
                    _ui.update { ui ->
                        ui.copy(tidy = ui.tidy.copy(saving = false, finished = true),
                            done = ui.done.copy(homeUntested = homeUntestedWarning))
                    }
                    wizard(WizardEvent.TidyEnded(false, launcherPossible))
                    return
                }
                is DebloatOutcome.Stopped -> {
                    _ui.update { ui ->
                        ui.copy(tidy = ui.tidy.copy(saving = false, stopReason = outcome.reason))
                    }
                    wizard(WizardEvent.TidyEnded(true, false))
                    return
                }
                is DebloatOutcome.Disconnected -> {
                    _ui.update { ui ->
                        ui.copy(tidy = ui.tidy.copy(reconnecting = true))
                    }
                    // The loop continues after this. Results already recorded stay in _ui, and the
                    // next Debloater gets the full pkgs list again.
                    shell = null   // reconnect at the top of the loop
                }
            }
        }
    }

    private fun record(result: PkgResult) {
        _ui.update { ui ->
            // A package already recorded as off keeps its result when it is later reported as AlreadyOff.
            val existing = ui.tidy.results[result.pkg]
            // Any other combination replaces the entry, so a later result overwrites one that was
            // not off. Entries are keyed by package name.
            val keepExisting = existing != null && existing.isOff() && result is PkgResult.AlreadyOff
            ui.copy(tidy = ui.tidy.copy(
                results = if (keepExisting) ui.tidy.results else ui.tidy.results + (result.pkg to result)))
        }
    }

    /**
     * True when a replacement home screen can be offered: the bundled launcher APK is present
     * and the current home is a known stock or system launcher.
     */
    private fun launcherPossible(): Boolean {
        val snapshot = this.snapshot ?: return false
        if (launcherApk(HomeApp.SIMPLE) == null) return false
        // home is a component string, and substringBefore keeps the package part: 'pkg/.Main'
        // gives 'pkg'. A string with no '/' is used whole.
        val pkg = snapshot.home?.substringBefore('/')
        return pkg in Launchers.KNOWN_STOCK || pkg == "android"
    }

    /** True when the current home screen is a stock, system or known home app. */
    private fun homeTested(): Boolean {
        val pkg = snapshot?.home?.substringBefore('/') ?: return false
        // Unlike launcherPossible, this check also accepts any package that HomeApp.of recognizes,
        // and it does not need the bundled launcher APK.
        return pkg in Launchers.KNOWN_STOCK || pkg == "android" || HomeApp.of(pkg) != null
    }
    /*
     * Drives the home-screen and look steps of the setup wizard, holding all screen state in one
     * `MutableStateFlow` that every method changes through `update` with copied values. `enterHome`
     * builds a home-app offer from the stored `TvSnapshot`, and the dock and app choices then feed
     * `installHome`, which remembers them for later calls. The look screen keeps the home state it
     * replaced, so closing it can return there. Every look goes through `putLook`: it builds the files
     * on `imageWork`, sends them through the shell, and brackets the work with `Busy(true)` and
     * `Busy(false)` events.
     */

    private fun enterHome() {
        val snapshot = this.snapshot ?: return
        // Enabled apps whose package alone puts them in `STREAMING`; the label fields of the
        // `ListEntry` are left empty.
        val streaming = (snapshot.installed - snapshot.disabled)
            .filter { Grouping.groupOf(ListEntry(it, "", "")) == Group.STREAMING }
        // Apps the tidy step already turned off stay off the dock.
        val unsettled = streaming.filterNot { pkg ->
            pkg in _ui.value.tidy.results.filterValues { it.isOff() }.keys
        }
        val dock = unsettled.map { DockApp(it, AppLabels.label(it)) }.sortedBy { it.label }
        // Home apps this TV's SDK can run that come from the Play Store or ship with this build.
        val available = HomeApp.entries.filter {
            // An app whose `minSdk` is above the TV's SDK is dropped even when it comes from the
            // Play Store.
            snapshot.info.sdk >= it.minSdk && (it.fromPlayStore || launcherApk(it) != null)
        }
        // The first eight apps by label start out chosen, and `SIMPLE` is the starting app.
        _ui.update {
            it.copy(
                home = HomeState.Offer(
                    dock,
                    dock.take(8).map(DockApp::pkg),
                    HomeApp.SIMPLE,
                    available,
                    untested = !homeTested(),
                ),
            )
        }
        // Icons are fetched for every dock app, not only the chosen ones.
        fetchIcons(dock.map(DockApp::pkg))

        // Marks the offer when the styled home app is already the TV's home screen.
        viewModelScope.launch {
            val home = withShell { shell -> resolveHomeComponent(shell) }
            // Keeps only the package part of a `package/activity` name; a null result leaves the
            // offer unmarked.
            if (home?.substringBefore('/') == HomeApp.STYLED.pkg) {
                _ui.update { state ->
                    val offer = state.home as? HomeState.Offer ?: return@update state
                    state.copy(home = offer.copy(styledIsHome = true))
                }
            }
        }
    }

    fun openLook() {
        _ui.update {
            // `back` keeps the screen being left, so `closeLook` can return to it.
            it.copy(home = HomeState.Look(LookState(), back = it.home))
        }
    }

    /** Leaves the look screen, unless a look is still being applied. */
    fun closeLook() {
        val look = _ui.value.home as? HomeState.Look ?: return
        if (look.look.applying != null) return
        // With nothing to go back to, the offer is rebuilt from the snapshot.
        if (look.back != null) _ui.update { it.copy(home = look.back) } else enterHome()
    }

    /** Puts one of the built-in looks on the TV; CLASSIC sends the default settings. */
    fun applyLook(id: LookId) {
        // `CLASSIC` never calls `looks`; it sends an empty settings object.
        val files = if (id == LookId.CLASSIC) LookFiles(
            id = "default",
            config = "{}",
        ) else looks(id.id)
        if (files == null) {
            // This build has no files for the look.
            setLook { it.copy(message = RestoreUi.Finished("That look isn't in this copy of SolmeDor.", false)) }
            return
        }
        putLook(id.id, id.title + " is on your TV.") { files }
    }

    /** A picked photo becomes the wallpaper. */
    fun applyPhoto(file: PickedFile) = putLook("photo", null) {
        val picked = photoWallpaper(file) ?: return@putLook null
        lastPhoto = picked
        LookFiles(
            id = "photo",
            config = PHOTO_CONFIG,
            wallpaper = picked.jpeg,
        )
    }

    /**
     * Sends the look that [make] builds to the TV, unless one is already being applied.
     * The files are built on [imageWork].
     */
    private fun putLook(id: String, done: String?, make: suspend () -> LookFiles?) {
        // One look at a time; a second call while `applying` is set is ignored. `setLook` only
        // acts while the look screen is open.
        if ((_ui.value.home as? HomeState.Look)?.look?.applying != null) return
        setLook { it.copy(applying = id, message = null) }
        wizard(WizardEvent.Busy(true))
        viewModelScope.launch {
            val files = withContext(imageWork) { make() }
            // Only an exact `true` from the shell counts; null or false means the TV did not take
            // the look.
            val sent = files != null && withShell { shell -> shell.putLookOk(files) } == true
            trace.line("look $id: ok=$sent")
            val message = when {
                files == null -> RestoreUi.Finished("That photo couldn't be opened. Try another one.", false)
                !sent -> RestoreUi.Finished(
                    "The TV didn't take the new look. Check it's on, then try again.",
                    false,
                )
                else -> RestoreUi.Finished(done ?: photoMessage(lastPhoto), true)
            }
            // `current` changes only when the look was sent.
            setLook { state ->
                state.copy(
                    applying = null,
                    current = if (sent) id else state.current,
                    message = message,
                )
            }
            wizard(WizardEvent.Busy(false))
        }
    }

    private fun photoMessage(img: WallpaperImage?): String {
        if (img == null) return "Your photo is on your TV."
        // When `originalBytes` is zero or below, the "from" part is left out.
        val from = if (img.originalBytes > 0) ", from ${byteSize(img.originalBytes)}" else ""
        return "Your photo is on your TV. " +
            "Sent at ${img.width}×${img.height}, ${byteSize(img.jpeg.size.toLong())}$from."
    }

    /**
     * Examples: 1,572,864 bytes gives "1.5 MB", and 1,500 bytes gives (1500+1023)/1024 = 2 KB,
     * rounded up. The decimal sign follows the default locale.
     */
    private fun byteSize(bytes: Long): String =
        if (bytes >= 1024 * 1024)
            String.format("%.1f MB", bytes / (1024.0 * 1024))
        else "${(bytes + 1023) / 1024} KB"

    /** Changes the look state while the look screen is open. */
    private fun setLook(transform: (LookState) -> LookState) = _ui.update {
        val look = it.home as? HomeState.Look ?: return@update it
        it.copy(home = look.copy(look = transform(look.look)))
    }

    /** Picks one of the offered home apps. */
    fun chooseHome(app: HomeApp) = _ui.update {
        val offer = it.home as? HomeState.Offer ?: return@update it
        // An app that is not in `available` leaves the state unchanged.
        if (app in offer.available) it.copy(home = offer.copy(app = app)) else it
    }

    fun toggleDock(pkg: String) = _ui.update {
        val offer = it.home as? HomeState.Offer ?: return@update it
        // Toggles the package: a chosen one is removed, and any other is added at the end of the
        // list.
        val chosen = when (pkg) {
            in offer.chosen -> offer.chosen - pkg
            else -> offer.chosen + pkg
        }
        it.copy(home = offer.copy(chosen = chosen))
    }

    fun skipHome() = wizard(WizardEvent.HomeScreenDone)

    /**
     * Installs the chosen home app with the chosen dock, or the last ones when no offer is
     * showing. Play Store apps go through the store.
     */
    fun installHome() {
        val offer = _ui.value.home as? HomeState.Offer
        // An offer marked untested blocks the install without any message.
        if (offer != null && offer.untested) return
        // A showing offer replaces the remembered choices; without one, the last choices are
        // reused, and the dock may still be empty.
        lastDock = offer?.chosen ?: lastDock
        lastApp = offer?.app ?: lastApp
        val dock = lastDock
        if (lastApp.fromPlayStore) {
            installFromPlayStore(lastApp)
            return
        }
        // The dock is read into `dock` before `runHome` starts, so later changes to `lastDock` do
        // not reach this install.
        runHome { handover, apk, sdk ->
            runHomeHandover(handover, apk, dock, sdk)
        }
    }
    /*
     * Runs the home-app step of a setup wizard, reporting progress through a UI state flow. It can
     * wait for a home app to arrive from the Play Store before passing a handover lambda to runHome.
     * homeAction turns the user's choice on a problem screen into one of three handover calls. TV
     * commands share one mutex, and only one Play Store wait runs at a time because each new start or
     * cancel stops the previous job.
     */

    /**
     * Opens the app's Play Store page on the TV if it isn't installed yet, waits for it
     * to show up, then hands the launcher over.
     */
    private fun installFromPlayStore(app: HomeApp) {
        // Cancelling first keeps two polling loops from racing to update the same UI state.
        playStoreJob?.cancel()
        playStoreJob = viewModelScope.launch {
            // With no shell, nothing is done and the UI state is left as it was.
            val shell = shell ?: return@launch
            if (!isOnTv(app.pkg)) {
                // A failure to open the page is ignored; the wait below still runs.
                runCatching {
                    tvLock.withLock { shell.run(Commands.playStorePage(app.pkg)) }
                }
                _ui.update { it.copy(home = HomeState.WaitingForPlayStore(app)) }
                trace.line("waiting for ${app.pkg} from the Play Store")

                // Poll every 3 s, at most 100 times.
                var found = false
                // At most 100 polls with a 3000 ms delay before each gives up after about 300 s,
                // five minutes.
                for (attempt in 1..100) {
                    delay(3000L)
                    if (isOnTv(app.pkg)) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    _ui.update {
                        it.copy(
                            home = HomeState.Problem(
                                "Projectivy isn't installed yet. Install it from the Play Store on your TV, then try again.",
                                false,
                                HomeAction.RETRY,
                            ),
                        )
                    }
                    return@launch
                }
            }
            // Reached either when the app was already installed or once polling found it.
            runHome { handover, apk, sdk -> handover.run(apk, lastDock, sdk) }
        }
    }

    /** Whether the package is installed on the TV. */
    private suspend fun isOnTv(pkg: String): Boolean =
        withShell { shell -> isOnTv(shell, pkg) } == true

    fun cancelPlayStore() {
        playStoreJob?.cancel()
        enterHome()
    }

    fun homeAction(action: HomeAction, onEthernet: Boolean = false) {
        when (action) {
            HomeAction.RETRY -> {
                // A Play Store app goes back through the install wait, which skips straight to
                // runHome if the app is now present.
                if (lastApp.fromPlayStore) {
                    installFromPlayStore(lastApp)
                    return
                }
                runHome { handover, apk, sdk -> handover.run(apk, lastDock, sdk) }
            }

            HomeAction.REPLACE_COPY -> runHome { handover, apk, sdk ->
                if (!handover.removeConflictingCopy()) {
                    HandoverOutcome.InstallFailed("The other copy couldn't be removed.")
                } else {
                    handover.run(apk, lastDock, sdk)
                }
            }

            HomeAction.TURN_OFF_SETUP_APP -> runHome { handover, apk, sdk ->
                handover.run(apk, lastDock, sdk, onEthernet)
            }
        }
    }

    /*
     * Drives the launcher hand-over step of the setup wizard and turns its result into UI state.
     * runHome checks that no hand-over is already running, then gathers the apk bytes, log, backend
     * and TV SDK level and marks the wizard busy. It then launches a coroutine that gets a shell,
     * reconnecting if needed, and runs the given block under tvLock. It retries after a dropped
     * connection for as long as reconnecting works. homeState maps each HandoverOutcome to an
     * installed state or a Problem with a message, a worried flag and an optional action.
     */

    /**
     * An empty string is returned only for Ok; homeState uses the other texts for SetupAppBlocked.
     */
    private fun setupAppMessage(c: WraithCheck): String =
        when (c) {
            // Only this case gets a follow-up action in homeState (TURN_OFF_SETUP_APP), matching
            // the tick-box advice in the text.
            WraithCheck.OwnsWifi ->
                "Your TV's saved Wi-Fi belongs to Google TV's setup app, so turning that app off would drop the TV off Wi-Fi. Your old home screen stays. If your TV uses a network cable instead, tick the box below and try again."
            WraithCheck.SetupIncomplete ->
                "Your TV hasn't finished its first setup, so Google TV's setup app has to stay on. Your old home screen stays."
            WraithCheck.Persistent ->
                "Google TV's setup app can't be turned off on this TV, so the Home button would keep going to it. Your old home screen stays."
            is WraithCheck.Unknown ->
                "SolmeDor couldn't check Google TV's setup app safely (${c.why}), so it changed nothing. Your old home screen stays."
            WraithCheck.Ok -> ""
        }

    private fun runHome(block: suspend (LauncherHandover, ByteArray, Int) -> HandoverOutcome) {
        // Both flags are set before the coroutine starts, so a second call made during a hand-over
        // returns here.
        if (_ui.value.home is HomeState.Running || _ui.value.wizard.busy) return
        val app = lastApp
        // A Play Store launcher needs no apk bytes.
        val apk = if (app.fromPlayStore) ByteArray(0) else launcherApk(app) ?: return
        val lg = log ?: return
        val b = backend ?: return
        // Falls back to 0 when no TV info is known yet.
        val sdk = _ui.value.tv?.sdk ?: 0
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(home = HomeState.Running) }
        viewModelScope.launch {
            var outcome: HandoverOutcome
            while (true) {
                // If there is no shell and reconnect() fails, sh is null and the run ends as
                // Disconnected.
                val sh = shell ?: if (reconnect()) shell!! else null
                if (sh == null) {
                    outcome = HandoverOutcome.Disconnected
                    break
                }
                // A fresh hand-over is built on each pass so it always uses the current shell.
                val h = LauncherHandover(sh, lg, app = app)
                // The lock keeps each block's shell commands from interleaving with other work on
                // the TV.
                outcome = tvLock.withLock { block(h, apk, sdk) }
                // After a dropped connection, redial and run the hand-over again while that works.
                if (outcome == HandoverOutcome.Disconnected) {
                    // The dead shell is cleared; if redialing succeeds, the next pass picks up the
                    // new shell at the top of the loop, and otherwise the outcome stays
                    // Disconnected.
                    shell = null
                    if (reconnect()) continue
                }
                break
            }
            trace.line("home screen: $outcome")
            // State is published before busy is cleared, so the guard in runHome stays closed
            // until the result is visible.
            _ui.update { it.copy(home = homeState(outcome, app)) }
            wizard(WizardEvent.Busy(false))
        }
    }

    /**
     * The Boolean after each message is the worried flag; a third argument names the button
     * offered.
     */
    private fun homeState(o: HandoverOutcome, app: HomeApp): HomeState =
        when (o) {
            is HandoverOutcome.Done -> HomeState.Installed(app)
            HandoverOutcome.NotInstalled ->
                HomeState.Problem("Projectivy isn't installed yet. Install it from the Play Store on your TV, then try again.", false, HomeAction.RETRY)
            is HandoverOutcome.NeedsChoice ->
                HomeState.Problem(
                    "Your TV has another home screen app installed (${
                        o.claimants.filter { it !in Launchers.KNOWN_STOCK && it != Launchers.SETUPWRAITH && it != "com.android.tv.settings" }
                            .joinToString { _ui.value.labels[it] ?: AppLabels.label(it) }
                            .ifBlank { "more than one" }
                    }). Android would ask which to use every time you press Home, so SolmeDor changed nothing. Remove the other one first, or keep your current home screen.",
                    false,
                )
            is HandoverOutcome.SetupAppBlocked ->
                HomeState.Problem(setupAppMessage(o.check), false,
                    if (o.check == WraithCheck.OwnsWifi) HomeAction.TURN_OFF_SETUP_APP else null)
            is HandoverOutcome.UnknownHome ->
                HomeState.Problem("Your TV uses a home screen SolmeDor doesn't know, so it left Home alone.", false)
            // REPLACE_COPY lets the user choose to overwrite the copy that is already installed.
            HandoverOutcome.SignatureConflict ->
                HomeState.Problem("Another copy of this home screen is already on your TV. Replace it with SolmeDor's?", false, HomeAction.REPLACE_COPY)
            is HandoverOutcome.InstallBlocked ->
                HomeState.Problem("This TV doesn't allow extra home screens. The clean-up still worked.", false)
            is HandoverOutcome.InstallFailed ->
                HomeState.Problem("The home screen didn't install, so nothing about Home changed.", false, HomeAction.RETRY)
            is HandoverOutcome.StartFailed ->
                HomeState.Problem("The new home screen didn't open, so SolmeDor left your old one on.", false, HomeAction.RETRY)
            is HandoverOutcome.SetupWraithTookHome ->
                HomeState.Problem(
                    if (o.rolledBack) "Google TV's setup app took the Home button once the old home screen was off, so SolmeDor put everything back. Tap try again: it turns the setup app off first this time."
                    else "Google TV's setup app grabbed Home and putting your old home screen back didn't finish. Tap Restore everything.",
                    worried = !o.rolledBack,
                    action = if (o.rolledBack) HomeAction.TURN_OFF_SETUP_APP else null,
                )
            is HandoverOutcome.RolledBack -> {
                // The package part is taken from the component string, so "a.b/.C" becomes "a.b";
                // a null homeNow reads as "another app".
                val name = o.homeNow?.substringBefore('/')
                    ?.let { _ui.value.labels[it] ?: AppLabels.label(it) } ?: "another app"
                HomeState.Problem(
                    "The new home screen opened, but the Home button still went to $name, so SolmeDor put your old home screen back. Share logs if this keeps happening.",
                    false, HomeAction.RETRY,
                )
            }
            is HandoverOutcome.RollbackFailed ->
                HomeState.Problem("Home didn't switch over and putting the old one back didn't stick. Your TV still works; tap Restore everything, or share logs with us.", true, rescue = o.rescue)
            // Marked worried and offers RETRY, because runHome only gives up once reconnecting
            // fails.
            HandoverOutcome.Disconnected ->
                HomeState.Problem("The TV stopped answering. Check it's on, then try again.", true, HomeAction.RETRY)
        }

    /** Moves the wizard on past the home-screen step. */
    fun homeContinue() = wizard(WizardEvent.HomeScreenDone)
    /*
     * Holds the wizard's screen state in one state flow and runs the closing work on the TV: filling
     * in the done screen, measuring freed memory after a clean, starting the debugging check and
     * undoing the recorded actions. The connection objects and the action log are nullable fields, and
     * each entry point returns early when the one it needs is missing. The shell work shown here runs
     * under one mutex, so the memory measurement and the restore never send commands at the same time.
     * Restore reports progress through the state flow as apps come back, then writes a summary
     * message.
     */

    /**
     * Fills the done screen with the logged records (empty when there is no log) and with whether
     * the home state is Installed.
     */
    private fun enterDone() {
        val recs = log?.records() ?: emptyList()
        _ui.update { s ->
            s.copy(done = s.done.copy(
                newHome = s.home is HomeState.Installed,
                records = recs,
            ))
        }

        // After cleaning, measure the freed memory in the background. Best-effort: a failed
        // read leaves the value null.
        if (_ui.value.wizard.mode != Mode.CLEAN) return
        // The done state is already set when this starts, so freedMb arrives later; the baseline
        // is the snapshot's memAvailableKb, which may be null.
        viewModelScope.launch {
            val sh = shell ?: return@launch
            val report = runCatching {
                tvLock.withLock { Finisher.measure(sh, snapshot?.memAvailableKb) }
            }.getOrNull()
            _ui.update { s -> s.copy(done = s.done.copy(freedMb = report?.freedMb)) }
        }
    }

    /**
     * Does nothing without both a backend and a found host, and then debugging is not changed;
     * otherwise it shows CHECKING before the check starts.
     */
    fun checkDebuggingOff() {
        val b = backend ?: return
        val host = found?.host ?: return
        _ui.update { s ->
            s.copy(done = s.done.copy(debugging = DebugCheck.CHECKING))
        }
        viewModelScope.launch(block = checkDebuggingOffBlock(b, this, host))
    }

    /** What Finisher.debuggingOff asks: whether the TV's debugging port still answers at [host]. */
    internal fun debuggingOffProbe(b: Backend, host: String): suspend () -> Boolean = { b.portOpen(host) }

    fun restoreEverything() {
        val recorded = log ?: return
        // A second tap while a restore is Running returns here, so two restore loops never run at
        // once.
        if (_ui.value.done.restore is RestoreUi.Running) return
        // Paired with Busy(false) at the end of the coroutine, which is reached on every path out
        // of the loop.
        wizard(WizardEvent.Busy(true))
        _ui.update { s ->
            s.copy(done = s.done.copy(restore = RestoreUi.Running(0), turnOnNote = null))
        }
        viewModelScope.launch {
            // If the TV disconnects mid-restore, reconnect and run it again; at most two runs.
            var outcome: RestoreOutcome? = null
            var reconnections = 0
            // Counts across both runs, so after a reconnection the progress keeps counting from
            // the earlier total.
            var restored = 0
            // Example: the first run ends Disconnected, so reconnections becomes 1 and the loop
            // goes again; if the second run also ends Disconnected, reconnections becomes 2 and
            // the loop stops.
            while (reconnections < 2) {
                // Uses the current shell, or calls reconnect() and reads the shell again; if
                // reconnecting fails, the loop ends with the previous outcome, or null when no run
                // has happened.
                val sh = shell ?: if (reconnect()) shell else break
                checkNotNull(sh)
                outcome = tvLock.withLock {
                    Restorer(sh, recorded).run { _ ->
                        restored++
                        _ui.update { s ->
                            s.copy(done = s.done.copy(restore = RestoreUi.Running(restored)))
                        }
                    }
                }
                if (outcome !is RestoreOutcome.Disconnected) break
                // Clearing the shell makes the next pass reconnect.
                shell = null
                reconnections++
            }
            trace.line("restore: $outcome")
            // The else branch covers both Disconnected and null.
            val finished = when (outcome) {
                is RestoreOutcome.Done -> {
                    // Home apps aren't counted.
                    val n = outcome.enabled.count { !Launchers.isHomeApp(it) }
                    val enabledPart = if (n == 0) {
                        val kept = if (outcome.homeRestored) " and your old home screen is set."
                            else "."
                        "Nothing to put back: every app is already on$kept"
                    } else {
                        "Everything is back the way it was: $n ${if (n == 1) "app" else "apps"} on" +
                            if (outcome.homeRestored) ", old home screen back." else "."
                    }
                    // Uninstalled apps are named by their known label, falling back to AppLabels.
                    val uninstalledPart = if (outcome.gone.isEmpty()) ""
                        else " You uninstalled ${outcome.gone.joinToString(", ") {
                            _ui.value.labels[it] ?: AppLabels.label(it)
                        }} yourself; get ${if (outcome.gone.size == 1) "it" else "them"} again from Google Play."
                    RestoreUi.Finished("$enabledPart$uninstalledPart", ok = true)
                }
                is RestoreOutcome.Partial -> RestoreUi.Finished(
                    "${outcome.stillOff.size} apps wouldn't turn back on, so SolmeDor kept your current home screen. Tap Restore everything again.",
                    ok = false,
                )
                else -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same network, then tap Restore everything again.",
                    ok = false,
                )
            }
            // Records are read again from the log after the restore, and debugging goes back to
            // UNKNOWN.
            _ui.update { s ->
                s.copy(done = s.done.copy(
                    records = recorded.records(),
                    debugging = DebugCheck.UNKNOWN,
                    restore = finished,
                ))
            }
            wizard(WizardEvent.Busy(false))
        }
    }

    /*
     * Holds the wizard's TV connection pieces (backend, shell, snapshot, debloat list, action log) and
     * publishes screen state through a single StateFlow. Turning an app back on runs a Restorer under
     * tvLock, retries once after reconnecting, and writes the result and fresh log records into the
     * done state. Support export reads the same state and log to build a text file. LockedShell lets
     * other code share the shell while serialising its commands through the same tvLock.
     */

    fun turnOn(pkg: String) {
        // With no action log there is nothing to restore against, so the call does nothing.
        val lg = log ?: return
        val done = _ui.value.done
        // Ignores repeat taps for a package already in progress and any tap while a full restore
        // is running.
        if (pkg in done.turningOn || done.restore is RestoreUi.Running) return
        _ui.update { it.copy(done = it.done.copy(turningOn = it.done.turningOn + pkg, turnOnNote = null)) }
        viewModelScope.launch {
            // Up to two attempts: a dropped connection clears the shell and reconnects once more.
            var outcome: RestoreOutcome? = null
            var attempt = 0
            while (attempt < 2) {
                // Relies on reconnect() setting shell whenever it returns true; if it fails,
                // outcome stays null and the final message reports that the TV stopped answering.
                val current = shell ?: if (reconnect()) shell!! else null
                if (current == null) break
                outcome = tvLock.withLock { Restorer(current, lg).enableOnly(setOf(pkg)) }
                // Done or Partial ends the loop; after a second Disconnected, attempt reaches 2
                // and that outcome falls to the same "stopped answering" message.
                if (outcome !is RestoreOutcome.Disconnected) break
                shell = null
                attempt++
            }
            trace.line("turn on $pkg: $outcome")
            // The name shown comes first from the known labels, then from the tidy order entry,
            // and finally from AppLabels.
            val label = _ui.value.labels[pkg]
                ?: _ui.value.tidy.order.firstOrNull { it.pkg == pkg }?.label
                ?: AppLabels.label(pkg)
            val finished = when (outcome) {
                is RestoreOutcome.Done -> RestoreUi.Finished("$label is back on.", true)
                is RestoreOutcome.Partial -> RestoreUi.Finished(
                    "$label wouldn't turn back on. Try again, or use Restore everything.",
                    false,
                )
                else -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same network, then try again.",
                    false,
                )
            }
            // Refreshes records from the log and removes the package from turningOn so it can be
            // tried again.
            _ui.update {
                it.copy(
                    done = it.done.copy(
                        records = lg.records(),
                        turningOn = it.done.turningOn - pkg,
                        turnOnNote = finished,
                    )
                )
            }
        }
    }

    /** Writes a support log with app, TV and wizard details plus the recorded actions into [dir]. */
    fun exportLogs(dir: File, appVersion: String): File {
        val tv = _ui.value.tv
        val header = buildString {
            appendLine("SolmeDor $appVersion on Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            if (tv != null) {
                appendLine("TV: ${tv.model}, Android ${tv.release} (SDK ${tv.sdk}), list: ${list?.id ?: "none"}")
            }
            appendLine("step: ${_ui.value.wizard.step}, connect: ${_ui.value.connect::class.simpleName}")
        }
        // LinkedHashMap keeps sections in insertion order for the exported text.
        val sections = LinkedHashMap<String, String>()
        log?.records()?.let { records ->
            sections["actions"] = records.joinToString("\n") {
                "${it.ts} ${it.op} ${it.phase} ${it.target} ${it.detail ?: ""}"
            }
        }
        // listOfNotNull drops missing serials, so with no TV and no snapshot an empty list is
        // passed.
        val text = trace.export(header, sections, listOfNotNull(tv?.serial, snapshot?.info?.serial))
        dir.mkdirs()
        // The fixed name means each export replaces the previous file in dir.
        val file = File(dir, "solmedor-log.txt")
        file.writeText(text)
        return file
    }

    override fun onCleared() {
        // Passes the current shell, which may be null if it was never set or was cleared after a
        // drop.
        backend?.close(shell)
    }

    /** Runs shell commands under [tvLock] so they don't interleave with other TV work; the rest passes straight through. */
    inner class LockedShell(private val s: TvShell) : TvShell {
        override suspend fun run(command: String): String = tvLock.withLock { s.run(command) }

        override suspend fun openSession(): ShellSession? = s.openSession()

        override suspend fun pull(remotePath: String): ByteArray? = s.pull(remotePath)

        override suspend fun push(bytes: ByteArray, remotePath: String) {
            s.push(bytes, remotePath)
        }

        override suspend fun pushStream(
            source: InputStream,
            size: Long,
            remotePath: String,
            onProgress: (Long) -> Unit,
        ) {
            s.pushStream(source, size, remotePath, onProgress)
        }
    }
}
