package dev.solmedor.app

import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover

/**
 * Unlike the Play Store handover, this passes the dock entries through.
 */
internal suspend fun runHomeHandover(
    handover: LauncherHandover,
    framed: ByteArray,
    dock: List<String>,
    count: Int,
): HandoverOutcome = handover.run(framed, dock, count)
