/*
 * Runs a device clean-up and reports its progress through the shared _ui state flow. runTidy loops
 * over connection attempts until the Debloater finishes or stops, or until a reconnect fails, and
 * every per-package result passes through record. Each attempt holds tvLock, so the clean-up's
 * commands cannot interleave with other TV commands. After a finished run, launcherPossible and
 * homeTested decide whether a replacement home screen is offered and whether to warn. Every exit,
 * except a missing prerequisite, sends the wizard a TidyEnded event.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.Backend
import dev.solmedor.core.flow.TvKind
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.DebloatOutcome
import dev.solmedor.core.ops.Debloater
import dev.solmedor.core.ops.PkgResult
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import dev.solmedor.core.ops.isOff
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of WizardViewModel: the tidy run loop, the recording of
// per-package results, and the launcher and home-screen checks.
// Members of the class used here but declared elsewhere:
//   private fun wizard(e: WizardEvent)
//   private suspend fun reconnect(): Boolean
class WizardViewModel(
    private val trace: Trace,
    private val launcherApk: (HomeApp) -> ByteArray?,
) : ViewModel() {

    private var backend: Backend? = null
    private var list: DebloatList? = null
    private var log: ActionLog? = null
    /**
     * runTidy sets this to null after a Disconnected outcome, so the next pass of its loop calls
     * reconnect.
     */
    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null

    /**
     * Every change goes through update with copy, so writes from the debloater's record callback
     * and from runTidy are applied atomically and don't overwrite each other.
     */
    private val _ui = MutableStateFlow(UiState())

    /** Serializes all commands sent to the TV. */
    private val tvLock = Mutex()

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
                // Clearing disconnected lets the UI show the abort message instead of a
                // reconnecting state. The event uses the same arguments as the Stopped branch.
                _ui.update { ui -> ui.copy(tidy = ui.tidy.copy(
                    disconnected = false,
                    abortMessage = "SolmeDor lost the connection to your TV and couldn't get it back. " +
                            "Everything done so far is saved, and Restore puts it back.")) }
                wizard(WizardEvent.TidyEnded(true, false))
                return
            }
            _ui.update { ui -> ui.copy(tidy = ui.tidy.copy(disconnected = false)) }
            // A new Debloater is built on each pass so that it uses the shell just obtained. Its
            // awaitSave callback marks the run as running and waits backend.saveWaitMs.
            val debloater = Debloater(
                activeShell,
                log,
                awaitSave = { _ ->
                    _ui.update { ui -> ui.copy(tidy = ui.tidy.copy(running = true)) }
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
                        ui.copy(tidy = ui.tidy.copy(running = false, finished = true),
                            done = ui.done.copy(homeUntestedWarning = homeUntestedWarning))
                    }
                    wizard(WizardEvent.TidyEnded(false, launcherPossible))
                    return
                }
                is DebloatOutcome.Stopped -> {
                    _ui.update { ui ->
                        ui.copy(tidy = ui.tidy.copy(running = false, abortMessage = outcome.reason))
                    }
                    wizard(WizardEvent.TidyEnded(true, false))
                    return
                }
                is DebloatOutcome.Disconnected -> {
                    _ui.update { ui ->
                        ui.copy(tidy = ui.tidy.copy(disconnected = true))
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
            val keepExisting = existing != null && existing.isOff && result is PkgResult.AlreadyOff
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
}
