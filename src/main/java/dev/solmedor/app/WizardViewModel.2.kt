/*
 * Drives the TV setup wizard by turning UI calls into WizardEvent or ConnectEvent values and
 * running them through the pure reducers WizardReducer and ConnectMachine. The result is published
 * as one UiState through a StateFlow. A change of wizard step runs that step's side work through
 * onEnter. A change of connection state starts scanning, connecting, pairing or the allow-prompt
 * timer. Background work is kept in Job fields so a later transition can cancel it, and a saved TV
 * picked on Welcome waits in pendingSaved until the Connect step uses it.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.app.data.UpdateCheck
import dev.solmedor.app.data.WallpaperImage
import dev.solmedor.app.net.Backend
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.ConnectMachine
import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.flow.Step
import dev.solmedor.core.flow.TvKind
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.flow.WizardReducer
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.LookFiles
import dev.solmedor.core.ops.Remote
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * real and lists are factories, so a Backend or ListCatalog is built only when the code calls
 * them; demo, the APK readers and updates may be absent.
 */
class WizardViewModel(
    private val store: Store,
    private val trace: Trace,
    private val real: () -> Backend,
    private val demo: DemoBackend?,
    private val lists: () -> ListCatalog,
    private val launcherApk: (HomeApp) -> ByteArray,
    private val iconFromApk: ((String, ByteArray) -> String?)? = null,
    private val labelFromApk: ((String, ByteArray) -> String?)? = null,
    private val updates: UpdateCheck? = null,
    // Wallpaper picking reads a file off disk and the photo transform encodes bitmaps.
    private val looks: (String) -> LookFiles = { lookFilesFrom(it) },
    private val photoWallpaper: (PickedFile) -> WallpaperImage = { wallpaperFrom(it) },
    // The photo transform is CPU work.
    private val imageWork: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {
    private companion object {
        @Deprecated("PHOTO_CONFIG is deprecated")
        const val PHOTO_CONFIG =
            "{\"wallpaper\": true, \"background_color\": \"#000000\", \"dock_glass\": true}"
    }

    private var allowTimer: Job? = null
    private var backend: Backend? = null
    private var connectJob: Job? = null
    private var found: FoundTv? = null
    private var iconJob: Job? = null
    private var lastPhoto: WallpaperImage? = null
    private var list: DebloatList? = null
    private var log: ActionLog? = null
    private var nextFileId = 0
    // Set by connectSaved and cleared when the Connect step starts, so a saved TV is used for one
    // connect only.
    private var pendingSaved: FoundTv? = null
    private var playStoreJob: Job? = null
    // The live remote session.
    private var remote: Remote? = null
    private var remoteShell: TvShell? = null
    private var rescueJob: Job? = null
    private var scanJob: Job? = null
    private var sendJob: Job? = null
    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null

    // The single source of screen state; every change goes through update with copy, so a change
    // to one field never drops another.
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        // If reading saved TVs fails, the list starts empty; sorting by lastUsed puts the most
        // recently used TV first.
        _ui.update { it.copy(savedTvs = runCatching { store.knownTvs() }.getOrDefault(emptyList())
            .sortedByDescending { tv -> tv.lastUsed }) }
        probeSaved()
        // The update check runs on the IO dispatcher and only when an UpdateCheck was supplied.
        updates?.let { check -> viewModelScope.launch(Dispatchers.IO) { checkUpdates(check) } }
    }

    private val tvLock = Mutex()
    private val queued: LinkedHashMap<Int, PickedFile> = LinkedHashMap()
    private val retryable: MutableMap<Int, PickedFile> = mutableMapOf()
    private var lastDock: List<String> = emptyList()
    private var lastApp: HomeApp = HomeApp.SIMPLE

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
        viewModelScope.launch { probeHosts(tvs) }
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
}
