package dev.solmedor.app

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation for [WizardViewModel.LockedShell.run]. */
private class LockedShellRunContinuation(
    private val shell: WizardViewModel.LockedShell,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    /**
     * Values run keeps across a suspension point.
     */
    var spill0: Any? = null
    var spill1: Any? = null
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The set sign bit marks a resumption, so run continues from the saved label.
        this.label = this.label or Int.MIN_VALUE
        return shell.run(null, this)
    }
}
