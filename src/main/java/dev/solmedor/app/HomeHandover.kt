/*
 * Passes the APK bytes, dock list and SDK level straight to LauncherHandover.run and returns its
 * outcome unchanged.
 */
package dev.solmedor.app

import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover

internal suspend fun runHomeHandover(
    handover: LauncherHandover,
    apk: ByteArray,
    dock: List<String>,
    sdk: Int,
): HandoverOutcome = handover.run(apk, dock, sdk)
