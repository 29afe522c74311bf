/*
 * Drives the launcher hand-over step of the setup wizard and turns its result into UI state.
 * runHome checks that no hand-over is already running, then gathers the apk bytes, log, backend
 * and TV SDK level and marks the wizard busy. It then launches a coroutine that gets a shell,
 * reconnecting if needed, and runs the given block under tvLock. It retries after a dropped
 * connection for as long as reconnecting works. homeState maps each HandoverOutcome to an
 * installed state or a Problem with a message, a recoverable flag and an optional action.
 */
package dev.solmedor.app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.Backend
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.WraithCheck
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel(application: Application) : ViewModel() {
    /**
     * backend and log must both be set or runHome returns without doing anything; a null shell
     * only makes runHome try reconnect().
     */
    private var backend: Backend? = null
    private var log: ActionLog? = null
    private var shell: TvShell? = null

    private val trace = Trace(application)

    /** apk bytes for the launcher hand-over; null if none are available. */
    private val launcherApk: (HomeApp) -> ByteArray? =
        LightProvision.bytesFor(application)

    /**
     * Holds the home state, the wizard busy flag, the TV's SDK level and the app labels; runHome
     * both reads and updates it.
     */
    private val _ui = MutableStateFlow(UiState())

    // Serializes work on the TV's shell.
    private val tvLock = Mutex()

    /**
     * runHome reads this first, so it must be assigned before runHome is called or an
     * UninitializedPropertyAccessException is thrown.
     */
    private lateinit var lastApp: HomeApp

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
                val h = LauncherHandover(sh, lg, askBackend = { b.ask(it) }, app = app)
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
     * The Boolean after each message is the recoverable flag; a third argument names the button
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
                        o.claimants.filter { it !in Launchers.KNOWN_STOCK && it != "com.google.android.tungsten.setupwraith" && it != "com.android.tv.settings" }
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
                    recoverable = !o.rolledBack,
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
            // Marked recoverable and offers RETRY, because runHome only gives up once reconnecting
            // fails.
            HandoverOutcome.Disconnected ->
                HomeState.Problem("The TV stopped answering. Check it's on, then try again.", true, HomeAction.RETRY)
        }

    /** Moves the wizard on past the home-screen step. */
    fun homeContinue() = wizard(WizardEvent.HomeScreenDone)
}
