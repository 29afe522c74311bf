/*
 * Runs as a WizardViewModel extension and reports progress in its rescue state: the attempt count,
 * then restoring, then a finished message. The first working link is kept in the view model's
 * backend, shell, found and log fields for later steps, and the restore runs under tvLock.
 */
package dev.solmedor.app

import dev.solmedor.app.data.KnownTv
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.ops.RestoreOutcome
import dev.solmedor.core.ops.Restorer

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Reconnects to a TV that dropped off and turns back on everything SolmeDor changed. Tries every five seconds and gives up after 120 attempts.
 */
internal suspend fun WizardViewModel.rescueLoop(saved: KnownTv) {
    val tv = FoundTv(saved.host, saved.title, saved.model, legacyOpen = true)
    val engine = backendFor(tv)
    var attempt = 0
    var result: RestoreOutcome? = null
    var connected = false
    while (!connected) {
        // Giving up returns before any message is built.
        if (attempt >= 120) {
            _ui.update { it.copy(rescue = it.rescue.copy(gaveUp = true)) }
            return
        }
        attempt++
        _ui.update { it.copy(rescue = it.rescue.copy(attempts = attempt)) }
        // A thrown connect counts as a failed attempt, like a non-CONNECTED result.
        val link = runCatching { engine.connect(tv) { } }.getOrNull()
        val session = link?.shell
        if (link?.attempt == Attempt.CONNECTED && session != null) {
            // The loop ends after this pass even if the restore fails, so it is never retried
            // here.
            connected = true
            backend = engine
            shell = session
            found = tv
            // The action log for this TV.
            val log = store.actionLog(saved.serial).also { this.log = it }
            _ui.update { it.copy(rescue = it.rescue.copy(restoring = true)) }
            // An exception from the restore leaves result null, which maps to the dropped-off
            // message below.
            result = runCatching { tvLock.withLock { Restorer(session, log).run() } }.getOrNull()
        } else {
            delay(5_000L)
        }
    }
    trace.line("rescue: $result")
    val finish = when (result) {
        is RestoreOutcome.Done -> RestoreUi.Finished("Your TV answered and everything SolmeDor changed is back on. Restart the TV if it still looks stuck.", true)
        is RestoreOutcome.Partial -> RestoreUi.Finished("${result.stillOff.size} apps wouldn't turn back on. Tap Try again.", false)
        else -> RestoreUi.Finished("The TV dropped off again. Tap Try again.", false)
    }
    _ui.update { it.copy(rescue = it.rescue.copy(restoring = false, result = finish)) }
}
