package dev.solmedor.app

import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover

/** Run the launcher handover without any dock entries. */
private suspend fun runPlayStoreHandover(
    handover: LauncherHandover,
    apk: ByteArray,
    sdk: Int,
): HandoverOutcome = handover.run(apk, emptyList(), sdk)
