/*
 * Sends picked files to the TV one at a time from a queue, writing each item's progress and final
 * status into the UI state flow. retryFile adds to the queue and starts drainQueue only when no
 * send job is active, and cancelFile removes entries from the queue. drainQueue runs each send
 * under tvLock and returns to the files screen once the queue is empty.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.core.ops.FileSender
import dev.solmedor.core.ops.SendResult
import dev.solmedor.core.ops.TvShell
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel(private val trace: Trace) : ViewModel() {
    private var sendJob: Job? = null
    private var shell: TvShell? = null
    private val _ui = MutableStateFlow(UiState())
    private val tvLock = Mutex()
    /**
     * Insertion order makes this first-in, first-out, and keying by id means re-queuing an id
     * replaces its file instead of adding a duplicate.
     */
    private val queued = LinkedHashMap<Int, PickedFile>()
    private val retryable: Map<Int, PickedFile> = mutableMapOf()

    private companion object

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
                        remotePath = r.remotePath.substringAfterLast('/'),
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
}
