package dev.solmedor.app

import dev.solmedor.app.net.Backend
import dev.solmedor.core.ops.Finisher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Closes the current session and asks [Finisher] whether debugging has been turned off, then
 * records the answer in the done state.
 */
internal fun checkDebuggingOffBlock(
    backend: Backend,
    model: WizardViewModel,
    host: String,
): suspend CoroutineScope.() -> Unit = {
    backend.close(model.shell)
    model.shell = null
    val off = Finisher.debuggingOff(model.debuggingOffProbe(backend, host))
    model.trace.line("debugging off: $off")
    model._ui.update { s ->
        s.copy(
            done =
                s.done.copy(
                    debugging =
                        if (off) {
                            // Reached only after the old session is closed and the shell cleared.
                            DebugCheck.OFF
                        } else {
                            // Every false answer from Finisher is shown as STILL_ON; this block
                            // sets no other state.
                            DebugCheck.STILL_ON
                        },
                ),
        )
    }
}
