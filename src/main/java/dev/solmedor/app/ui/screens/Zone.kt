package dev.solmedor.app.ui.screens

import dev.solmedor.core.ops.RemoteKey

/** The remote pad's zones: four arrows around a central OK, which has no arrow key. */
internal enum class Zone(val key: RemoteKey?) {
    /**
     * OK's key is null, so callers must check for null before sending it.
     */
    UP(RemoteKey.UP), DOWN(RemoteKey.DOWN), LEFT(RemoteKey.LEFT), RIGHT(RemoteKey.RIGHT), OK(null),
}
