/*
 * Runs a TV reboot test: it sends a reboot over the current shell, drops that shell, then polls
 * the backend until the TV accepts a new connection, reporting progress through the UI state flow.
 * The found TV, shell and snapshot are shared state that the test replaces, and each TV command or
 * read here goes through tvLock. Busy events bracket the run, and a successful return leads to a
 * fresh snapshot and another check.
 */
package dev.solmedor.app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.Backend
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel(app: Application) : ViewModel() {

    private val trace = Trace(app)
    private var backend: Backend? = null

    private val _ui = MutableStateFlow(UiState())

    private var found: FoundTv? = null
    /**
     * Null between closing the old channel and a successful reconnect, after which it holds the
     * new link's shell.
     */
    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null

    private val tvLock = Mutex()

    /** Run the actual reboot, wait for the TV to come back, then re-verify. */
    fun rebootTest() {
        // Without a backend or a found TV the call returns before any UI change.
        val bk = backend ?: return
        val target = found ?: return
        // Mark the wizard busy while the reboot and the wait run; cleared when the wait ends.
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(check = it.check.copy(message = "Restarting your TV…", restore = null)) }
        viewModelScope.launch {
            // Send the reboot under the lock; a failure is ignored and the channel is closed anyway.
            shell?.let { runCatching { tvLock.withLock { it.run("reboot") } } }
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
                        it.copy(check = it.check.copy(message = "Waiting for your TV to start… ${(35 - attempt) * 5 / 60 + 1} min left"))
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
delay(5_000)                    }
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
                        message = null,
                        restore = if (back) null else RestoreUi.Finished(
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

    private companion object
}
