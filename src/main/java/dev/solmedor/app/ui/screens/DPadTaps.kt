/*
 * Routes each D-pad press and its position from tap detection to handleDPadPress, along with the
 * caller's shared states.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.solmedor.core.ops.RemoteKey

internal suspend fun PointerInputScope.detectDPadTaps(
    on: State<Boolean>,
    down: MutableState<Zone?>,
    send: State<(RemoteKey) -> Unit>,
) {
    // The outer scope supplies the pad width used to pick the zone.
    detectTapGestures(
        onPress = { offset ->
            handleDPadPress(this@detectDPadTaps, on, down, send, offset)
        },
    )
}
