package dev.solmedor.app.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.solmedor.core.ops.RemoteKey

// Press handler for the D-pad: marks the pressed zone, sends its key (repeating while held)
// and clears the zone again once the press ends.
internal suspend fun PressGestureScope.handleDPadPress(
    pointerScope: PointerInputScope,
    on: State<Boolean>,
    down: MutableState<Zone?>,
    send: State<(RemoteKey) -> Unit>,
    offset: Offset,
) {
    // Presses outside every zone are ignored before anything is marked or sent.
    val zone = zoneAt(offset, pointerScope.size.width) ?: return
    // When disabled, return before setting down, so no zone is highlighted and no key is sent.
    if (!on.value) return
    down.value = zone
    try {
        val key = zone.key
        if (key == null) {
            // A zone without its own key sends OK once and just waits for release.
            send.value(RemoteKey.OK)
            awaitRelease()
        } else {
            repeatWhileHeld { send.value(key) }
        }
    } finally {
        // Runs on release and also on cancellation, so down never keeps a stale zone.
        down.value = null
    }
}
