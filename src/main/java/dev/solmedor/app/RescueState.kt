package dev.solmedor.app

import dev.solmedor.app.data.KnownTv

/** State of the rescue step. */
data class RescueState(
    val tv: KnownTv? = null,
    val attempts: Int = 0,
    /** A rescue is in progress. */
    val restoring: Boolean = false,
    /** The result of the last rescue, if any. */
    val result: RestoreUi.Finished? = null,
    val gaveUp: Boolean = false,
)
