/*
 * Runs a setup wizard over a TV's adb shell. UI state lives in one MutableStateFlow that each
 * action updates. Shell work runs in viewModelScope coroutines, one at a time under tvLock. A
 * rescue loop reports phases, and on Found the old shell is dropped and the check runs again.
 * Picked files get sequential ids, join the visible list and both pending maps, and are sent by a
 * single drainQueue job.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.Trace
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.ops.FileSender
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvShell
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel(val trace: Trace, initial: UiState) : ViewModel() {

    private var shell: TvShell? = null
    private var rescueJob: Job? = null
    private var sendJob: Job? = null
    private val _ui = MutableStateFlow(initial)

    /** One operation on the adb session at a time. */
    val tvLock = Mutex()
    private val queued = linkedMapOf<Int, PickedFile>()
    private val retryable = mutableMapOf<Int, PickedFile>()
    private var nextFileId = 0

    private companion object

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
        rescueJob = viewModelScope.launch {
            rescueLoop(saved) { m ->
                when (m) {
                    is RescueState.Phase.Found -> {
                        // Drops the old session before the wizard moves on to the found host.
                        shell?.disconnect()
                        shell = null
                        wizard(WizardEvent.RescueSucceeded(m.host))
                        runCheck()
                    }
                    RescueState.Phase.Exhausted ->
                        _ui.update { it.copy(rescue = it.rescue?.copy(phase = m)) }
                    // Scanning changes no state.
                    RescueState.Phase.Scanning -> Unit
                }
            }
        }
    }

    fun recheck() {
        // Clears the last error before running the check again.
        _ui.update { it.copy(check = it.check.copy(error = null)) }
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
}
