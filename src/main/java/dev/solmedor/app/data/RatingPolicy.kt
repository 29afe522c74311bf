/*
 * Decides whether to show a rating prompt, allowing at most MAX_ASKS prompts.
 */
package dev.solmedor.app.data

object RatingPolicy {
    const val MAX_ASKS = 2
    const val GAP_MS = 30L * 24 * 3600 * 1000

    fun shouldAsk(state: RatingState, nowMs: Long, goodMoment: Boolean, anotherModalOpen: Boolean): Boolean {
        if (!goodMoment || anotherModalOpen || state.done || state.asks >= MAX_ASKS) return false
        if (state.asks == 0) return true
        // A second ask waits GAP_MS (30 days) after lastAskAt.
        return nowMs - state.lastAskAt >= GAP_MS
    }
}
