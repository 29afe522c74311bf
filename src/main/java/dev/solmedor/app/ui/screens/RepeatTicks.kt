package dev.solmedor.app.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Waits HoldDelayMs, then ticks every HoldEveryMs while the scope is active.
internal suspend fun CoroutineScope.repeatTicks(tick: () -> Unit) {
    // Cancelling within HoldDelayMs yields zero ticks.
    delay(HoldDelayMs)
    while (isActive) {
        tick()
        delay(HoldEveryMs)
    }
}
