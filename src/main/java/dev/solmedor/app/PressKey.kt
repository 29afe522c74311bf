package dev.solmedor.app

import dev.solmedor.core.ops.Remote
import dev.solmedor.core.ops.RemoteKey

/** Sends a remote key to the device through [Remote.press]. */
suspend fun Remote.pressKey(key: RemoteKey) {
    // Exceptions from press are not caught here, so they reach the caller.
    press(key)
}
