package dev.solmedor.app.ui

import android.graphics.Bitmap
import dev.solmedor.app.data.FeedbackDraft
import dev.solmedor.app.data.RatingStore
import dev.solmedor.app.data.ShareStats

/**
 * Bundles the activity-provided callbacks and state so the app only needs to thread a single
 * `host` value through the screen composables.
 */
class Host(
    val sendFeedback: suspend (FeedbackDraft, Boolean) -> Boolean,
    // Draw the share card for these stats into a bitmap.
    val renderCard: (ShareStats) -> Bitmap,
    // Share the card for these stats.
    val shareCard: (ShareStats) -> Unit,
    val openStar: () -> Unit,
    val openUrl: (String) -> Unit = {},
    val rating: RatingStore? = null,
    val requestReview: () -> Unit = {},
)
