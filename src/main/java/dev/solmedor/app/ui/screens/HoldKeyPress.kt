package dev.solmedor.app.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Press + release: tick while held, stop when released. Used as the onPress handler of
// detectTapGestures.
internal suspend fun PressGestureScope.handleHoldKey(
    on: State<Boolean>,
    held: MutableState<Boolean>,
    onTick: State<() -> Unit>,
) {
    // When disabled, held stays false and onTick never fires.
    if (!on.value) return
    held.value = true
    try {
        repeatWhileHeld { onTick.value() }
    } finally {
        // In finally so held resets on release and on cancellation alike.
        held.value = false
    }
}
