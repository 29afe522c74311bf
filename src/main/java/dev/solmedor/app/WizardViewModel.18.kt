/*
 * Holds the wizard's TV connection pieces (backend, shell, snapshot, debloat list, action log) and
 * publishes screen state through a single StateFlow. Turning an app back on runs a Restorer under
 * tvLock, retries once after reconnecting, and writes the result and fresh log records into the
 * done state. Support export reads the same state and log to build a text file. LockedShell lets
 * other code share the shell while serialising its commands through the same tvLock.
 */
package dev.solmedor.app

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.app.data.WallpaperImage
import dev.solmedor.app.net.Backend
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.LookFiles
import dev.solmedor.core.ops.RestoreOutcome
import dev.solmedor.core.ops.Restorer
import dev.solmedor.core.ops.ShellSession
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel(
    private val trace: Trace,
    private val lookFiles: (String) -> LookFiles? = { null },
    private val wallpaperImage: (PickedFile) -> WallpaperImage? = { null },
) : ViewModel() {
    // These stay null until a connection is made elsewhere; turnOn and exportLogs check them and
    // skip work when they are missing.
    private var backend: Backend? = null
    private var list: DebloatList? = null
    private var log: ActionLog? = null
    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null
    private val _ui = MutableStateFlow(UiState())
    // Serialises all TV work; Mutex is not reentrant, so code already inside tvLock must use the
    // raw shell, not a LockedShell.
    private val tvLock = Mutex()

    fun turnOn(pkg: String) {
        // With no action log there is nothing to restore against, so the call does nothing.
        val lg = log ?: return
        val done = _ui.value.done
        // Ignores repeat taps for a package already in progress and any tap while a full restore
        // is running.
        if (pkg in done.turningOn || done.restore is RestoreUi.Running) return
        _ui.update { it.copy(done = it.done.copy(turningOn = it.done.turningOn + pkg, restore = null)) }
        viewModelScope.launch {
            // Up to two attempts: a dropped connection clears the shell and reconnects once more.
            var outcome: RestoreOutcome? = null
            var attempt = 0
            while (attempt < 2) {
                // Relies on reconnect() setting shell whenever it returns true; if it fails,
                // outcome stays null and the final message reports that the TV stopped answering.
                val current = shell ?: if (reconnect()) shell!! else null
                if (current == null) break
                outcome = tvLock.withLock { Restorer(current, lg).enableOnly(setOf(pkg)) }
                // Done or Partial ends the loop; after a second Disconnected, attempt reaches 2
                // and that outcome falls to the same "stopped answering" message.
                if (outcome !is RestoreOutcome.Disconnected) break
                shell = null
                attempt++
            }
            trace.line("turn on $pkg: $outcome")
            // The name shown comes first from the known labels, then from the tidy order entry,
            // and finally from AppLabels.
            val label = _ui.value.labels[pkg]
                ?: _ui.value.tidy.order.firstOrNull { it.pkg == pkg }?.label
                ?: AppLabels.label(pkg)
            val finished = when (outcome) {
                is RestoreOutcome.Done -> RestoreUi.Finished("$label is back on.", true)
                is RestoreOutcome.Partial -> RestoreUi.Finished(
                    "$label wouldn't turn back on. Try again, or use Restore everything.",
                    false,
                )
                else -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same network, then try again.",
                    false,
                )
            }
            // Refreshes records from the log and removes the package from turningOn so it can be
            // tried again.
            _ui.update {
                it.copy(
                    done = it.done.copy(
                        records = lg.records(),
                        turningOn = it.done.turningOn - pkg,
                        restore = finished,
                    )
                )
            }
        }
    }

    /** Writes a support log with app, TV and wizard details plus the recorded actions into [dir]. */
    fun exportLogs(dir: File, appVersion: String): File {
        val tv = _ui.value.tv
        val header = buildString {
            appendLine("SolmeDor $appVersion on Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            if (tv != null) {
                appendLine("TV: ${tv.model}, Android ${tv.release} (SDK ${tv.sdk}), list: ${list?.id ?: "none"}")
            }
            appendLine("step: ${_ui.value.wizard.step}, connect: ${_ui.value.connect::class.simpleName}")
        }
        // LinkedHashMap keeps sections in insertion order for the exported text.
        val sections = LinkedHashMap<String, String>()
        log?.records()?.let { records ->
            sections["actions"] = records.joinToString("\n") {
                "${it.ts} ${it.op} ${it.phase} ${it.target} ${it.detail ?: ""}"
            }
        }
        // listOfNotNull drops missing serials, so with no TV and no snapshot an empty list is
        // passed.
        val text = trace.export(header, sections, listOfNotNull(tv?.serial, snapshot?.info?.serial))
        dir.mkdirs()
        // The fixed name means each export replaces the previous file in dir.
        val file = File(dir, "solmedor-log.txt")
        file.writeText(text)
        return file
    }

    override fun onCleared() {
        // Passes the current shell, which may be null if it was never set or was cleared after a
        // drop.
        backend?.close(shell)
    }

    private companion object

    /** Runs shell commands under [tvLock] so they don't interleave with other TV work; the rest passes straight through. */
    inner class LockedShell(private val s: TvShell) : TvShell {
        override suspend fun run(command: String): String = tvLock.withLock { s.run(command) }

        override suspend fun openSession(): ShellSession = s.openSession()

        override suspend fun pull(remotePath: String): ByteArray = s.pull(remotePath)

        override suspend fun push(bytes: ByteArray, remotePath: String) {
            s.push(bytes, remotePath)
        }

        override suspend fun pushStream(
            source: InputStream,
            size: Long,
            remotePath: String,
            onProgress: (Long) -> Unit,
        ) {
            s.pushStream(source, size, remotePath, onProgress)
        }
    }
}
