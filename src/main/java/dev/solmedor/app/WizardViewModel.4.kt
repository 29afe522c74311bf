/*
 * Runs a TV setup wizard: it holds the live backend link and shell to one TV, rebuilds that link
 * when it drops, and drives a remote control screen over it. All screen state lives in one UiState
 * flow that is changed only through update. The remote screen loads the TV's launchable apps once,
 * names and sorts them, loads the pinned bar saved under the TV's serial, then fetches icons. Key
 * presses and typing go through a single Remote that is rebuilt only when the shell object
 * changes.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.Backend
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.RemoteBar
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.Remote
import dev.solmedor.core.ops.RemoteKey
import dev.solmedor.core.ops.TextInput
import dev.solmedor.core.ops.TvShell
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class WizardViewModel(
    private val store: Store,
    private val trace: Trace,
) : ViewModel() {
    private val _ui = MutableStateFlow(UiState())

    /** The live link, kept between stages. */
    var backend: Backend? = null
    /**
     * Shared between stages. reconnect replaces shell, and also found when the TV has moved, so
     * read these again after it returns.
     */
    var shell: TvShell? = null
    var list: DebloatList? = null
    var found: FoundTv? = null
    var log: ActionLog? = null

    private companion object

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
                            .discover(tv.transport)
                            .firstOrNull { it.name == name && (it.host != tv.host || it.port != tv.port) }
                    }?.let {
                        // found is updated too, so the new host outlives this call.
                        tv = tv.copy(host = it.host)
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
                    .sortedByDescending { tv -> tv.serial != null },
            )
        }
    }

    // --- Live remote -----------------------------------------------------------------

    /** One Remote per live shell, reused across button presses. */
    private var remoteShell: TvShell? = null
    private var remote: Remote? = null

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
        _ui.update { it.copy(remote = it.remote.copy(loading = true)) }
        viewModelScope.launch {
            // The list is empty when withRemote yields null.
            val apps = withRemote { r -> r.launchableApps() } ?: emptyList()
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
                        loading = false,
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
                        notice = "Some characters (like emoji or accents) can't be typed on the TV and were left out.",
                    ),
                )
            }
        }
        // The notice is set before the send, and the text is passed on unchanged.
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

}
