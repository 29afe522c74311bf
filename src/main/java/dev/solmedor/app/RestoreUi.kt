package dev.solmedor.app

/** Progress of putting apps back on, and the one-line result that screens show after an action. */
sealed interface RestoreUi {
    data object Idle : RestoreUi

    /** [count] apps are back on so far. */
    data class Running(val count: Int) : RestoreUi

    /** [ok] false shows [message] as a warning. */
    data class Finished(val message: String, val ok: Boolean) : RestoreUi
}
