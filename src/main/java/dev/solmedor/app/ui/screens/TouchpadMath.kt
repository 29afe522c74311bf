package dev.solmedor.app.ui.screens

import dev.solmedor.core.ops.RemoteKey
import kotlin.math.abs
import kotlin.math.max

/**
 * Turns trackpad drag deltas into discrete [RemoteKey] moves, like a mouse pad. Feed it each
 * (dx, dy) delta of a drag; it emits one move per [step] px of travel along the dominant axis,
 * carrying the remainder forward so a slow drag still accumulates and a fast flick fans out
 * into several moves.
 */
class TouchpadMath(private val step: Float) {
    /**
     * A step of zero or less would keep the loop in drag from ever ending.
     */
    init { require(step > 0f) }

    private var ax = 0f
    private var ay = 0f

    /** Add a drag delta and return any moves it produced (possibly empty). */
    fun drag(dx: Float, dy: Float): List<RemoteKey> {
        ax += dx; ay += dy
        val out = ArrayList<RemoteKey>()
        // For example, with step 40, drag(100, 30) yields RIGHT, RIGHT and leaves ax at 20 for the
        // next call.
        while (max(abs(ax), abs(ay)) >= step) {
            when {
                // Ties go to the horizontal axis.
                abs(ax) >= abs(ay) -> {
                    out += if (ax > 0f) RemoteKey.RIGHT else RemoteKey.LEFT
                    ax -= if (ax > 0f) step else -step
                    ay = 0f // lock to one axis per overflow so we never emit diagonals
                }
                else -> {
                    out += if (ay > 0f) RemoteKey.DOWN else RemoteKey.UP
                    ay -= if (ay > 0f) step else -step
                    ax = 0f
                }
            }
        }
        return out
    }

    /** Clear leftover travel. */
    fun reset() { ax = 0f; ay = 0f }
}
