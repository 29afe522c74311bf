package dev.solmedor.app

import dev.solmedor.core.ops.CheckReport

/**
 * Starts idle rather than loading; report is null until a check has run.
 */
data class CheckState(
    val running: Boolean = false,
    val report: CheckReport? = null,
    val retidying: Boolean = false,

    /** Progress text while the reboot test restarts the TV, if any. */
    val rebooting: String? = null,

    val message: RestoreUi.Finished? = null,
)
