package dev.solmedor.app

import dev.solmedor.core.ops.ActionRecord

// ---- Done ---------------------------------------------------------------

data class DoneState(
    val freedMb: Int? = null,
    val newHome: Boolean = false,

    val debugging: DebugCheck = DebugCheck.UNKNOWN,

    val records: List<ActionRecord> = emptyList(),
    val restore: RestoreUi = RestoreUi.Idle,

    /** Packages being turned on right now. */
    val turningOn: Set<String> = emptySet(),

    /** The last turn-on's result, shown on this screen. */
    val turnOnNote: RestoreUi.Finished? = null,

    /** The home screen was just changed and has not been tested on this
     *  unit. */
    val homeUntested: Boolean = false,
)
