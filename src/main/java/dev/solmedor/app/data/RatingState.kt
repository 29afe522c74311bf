/*
 * Stored rating-prompt history, whose defaults mean never asked and not done.
 */
package dev.solmedor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RatingState(val asks: Int = 0, val lastAskAt: Long = 0, val done: Boolean = false)
