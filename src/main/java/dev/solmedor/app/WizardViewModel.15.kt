/*
 * Runs the home-app step of a setup wizard, reporting progress through a UI state flow. It can
 * wait for a home app to arrive from the Play Store before passing a handover lambda to runHome.
 * homeAction turns the user's choice on a problem screen into one of three handover calls. TV
 * commands share one mutex, and only one Play Store wait runs at a time because each new start or
 * cancel stops the previous job.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.ops.Commands
import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover
import dev.solmedor.core.ops.TvShell
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel(private val trace: Trace) : ViewModel() {

    private lateinit var list: DebloatList
    /**
     * Holds the running Play Store wait so that a new start or cancelPlayStore can stop it.
     */
    private var playStoreJob: Job? = null
    private var shell: TvShell? = null
    private val _ui = MutableStateFlow(UiState())

    /** Serialises commands sent to the TV. */
    private val tvLock = Mutex()
    /**
     * Both lateinit fields must be set before homeAction or a Play Store install runs, or reading
     * them throws.
     */
    private lateinit var lastDock: List<String>
    private lateinit var lastApp: HomeApp

    private companion object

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
            runHome { handover, apk, step -> handover.run(apk, lastDock, step) }
        }
    }

    /** Whether the package is installed on the TV. */
    private suspend fun isOnTv(pkg: String): Boolean =
        withShell { shell -> shell.isInstalled(pkg) } == true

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
                runHome { handover, apk, step -> handover.run(apk, lastDock, step) }
            }

            HomeAction.REPLACE_COPY -> runHome { handover, apk, step ->
                if (!handover.removeConflictingCopy()) {
                    HandoverOutcome.InstallFailed("The other copy couldn't be removed.")
                } else {
                    handover.run(apk, lastDock, step)
                }
            }

            HomeAction.TURN_OFF_SETUP_APP -> runHome { handover, apk, step ->
                handover.run(apk, lastDock, step, onEthernet)
            }
        }
    }
}
