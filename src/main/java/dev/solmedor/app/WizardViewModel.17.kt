/*
 * Holds the wizard's screen state in one state flow and runs the closing work on the TV: filling
 * in the done screen, measuring freed memory after a clean, starting the debugging check and
 * undoing the recorded actions. The connection objects and the action log are nullable fields, and
 * each entry point returns early when the one it needs is missing. The shell work shown here runs
 * under one mutex, so the memory measurement and the restore never send commands at the same time.
 * Restore reports progress through the state flow as apps come back, then writes a summary
 * message.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.Backend
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.flow.Mode
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.Finisher
import dev.solmedor.core.ops.RestoreOutcome
import dev.solmedor.core.ops.Restorer
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel : ViewModel() {

    private companion object

    private val _ui = MutableStateFlow(UiState())
    // Serializes work on the TV shell.
    private val tvLock = Mutex()

    private var backend: Backend? = null
    private var found: FoundTv? = null
    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null
    private var list: DebloatList? = null
    private var log: ActionLog? = null
    private val trace = Trace()

    /**
     * Fills the done screen with the logged records (empty when there is no log) and with whether
     * the home state is Installed.
     */
    private fun enterDone() {
        val recs = log?.records() ?: emptyList()
        _ui.update { s ->
            s.copy(done = s.done.copy(
                installedNow = s.home is HomeState.Installed,
                actions = recs,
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
     * Does nothing without both a backend and a found host, and then debugCheck is not changed;
     * otherwise it shows CHECKING before the check starts.
     */
    fun checkDebuggingOff() {
        val b = backend ?: return
        val host = found?.host ?: return
        _ui.update { s ->
            s.copy(done = s.done.copy(debugCheck = DebugCheck.CHECKING))
        }
        viewModelScope.launch { runDebuggingCheck(b, host) }
    }

    fun restoreEverything() {
        val recorded = log ?: return
        // A second tap while a restore is Running returns here, so two restore loops never run at
        // once.
        if (_ui.value.done.restore is RestoreUi.Running) return
        // Paired with Busy(false) at the end of the coroutine, which is reached on every path out
        // of the loop.
        wizard(WizardEvent.Busy(true))
        _ui.update { s ->
            s.copy(done = s.done.copy(restore = RestoreUi.Running(0), restoreNote = null))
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
                    RestoreUi.Finished("$enabledPart$uninstalledPart", verified = true)
                }
                is RestoreOutcome.Partial -> RestoreUi.Finished(
                    "${outcome.stillOff.size} apps wouldn't turn back on, so SolmeDor kept your current home screen. Tap Restore everything again.",
                    verified = false,
                )
                else -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same network, then tap Restore everything again.",
                    verified = false,
                )
            }
            // Records are read again from the log after the restore, and debugCheck goes back to
            // UNKNOWN.
            _ui.update { s ->
                s.copy(done = s.done.copy(
                    actions = recorded.records(),
                    debugCheck = DebugCheck.UNKNOWN,
                    restore = finished,
                ))
            }
            wizard(WizardEvent.Busy(false))
        }
    }

}
