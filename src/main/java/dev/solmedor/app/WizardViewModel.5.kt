/*
 * Drives the wizard's TV side: checking what is turned off, turning helpers back on, tidying
 * again, and sending remote commands. Work runs in viewModelScope, and every result lands in the
 * single _ui state, with progress flags raised before a launch and cleared after it. TV access
 * goes through withShell or withRemote, which return null instead of throwing when the TV can't be
 * reached, so each caller turns null into a "stopped answering" message. Tidying and turning on
 * both end by calling runCheck, so the shown report follows the last change.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.lists.RemoteBar
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.DebloatOutcome
import dev.solmedor.core.ops.Remote
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import dev.solmedor.core.ops.isOff
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WizardViewModel : ViewModel() {
    /**
     * The log and snapshot must be set before check, turn-on and re-tidy do anything; while they
     * are null those calls return silently.
     */
    private var log: ActionLog? = null
    private var snapshot: TvSnapshot? = null
    /**
     * Cleared together with remote and remoteShell when the connection drops, so the next
     * withRemote call reconnects.
     */
    private var shell: TvShell? = null
    private var remote: Remote? = null
    // The shell the cached remote was built on.
    private var remoteShell: TvShell? = null

    fun movePin(pkg: String, delta: Int) {
        val remote = _ui.value.remote
        // RemoteBar.move gets every app's package in order plus the current pins, and setPinned
        // stores the pin list it returns.
        setPinned(RemoteBar.move(remote.apps.map { it.pkg }, remote.pinned, pkg, delta))
    }

    fun launchApp(app: RemoteApp) {
        viewModelScope.launch {
            withRemote { r -> r.launch(app.pkg) }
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
                    // The ready flag is raised only while reconnect runs.
                    _ui.update { s -> s.copy(remote = s.remote.copy(ready = true)) }
                    val connected = reconnect()
                    _ui.update { s -> s.copy(remote = s.remote.copy(ready = false)) }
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
            val report = withShell { tv -> checkReportFor(tv, l) }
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
            val outcome = withShell { tv -> restoreOutcomeFor(tv, l, pkg) }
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
        _ui.update { it.copy(check = it.check.copy(busy = true, message = null)) }
        viewModelScope.launch {
            val outcome = withShell { tv -> debloatOutcomeFor(tv, snap, report, l) }
            trace.line("re-tidy: $outcome")
            // Counts the results that are now off, and a null outcome counts 0. For 1 the message
            // reads "1 app", for 3 it reads "3 apps".
            val turnedOff = outcome?.results?.count { it.isOff } ?: 0
            _ui.update {
                it.copy(
                    check =
                        it.check.copy(
                            busy = false,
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

}
