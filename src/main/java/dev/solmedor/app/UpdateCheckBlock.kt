package dev.solmedor.app

import dev.solmedor.app.data.UpdateCheck

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Background update check: when [UpdateCheck.check] reports an update, it is put into the UI state.
 */
internal fun updateCheckBlock(check: UpdateCheck, model: WizardViewModel): suspend CoroutineScope.() -> Unit =
    {
        check.check()?.let { info -> model._ui.update { it.copy(update = info) } }
    }
