package dev.solmedor.app.ui

/**
 * Bundle of non-navigation callbacks that screens reach for.
 */
class AppActions(
    val feedback: (FeedbackRequest) -> Unit = {},
    val shareCard: () -> Unit = {},
    val openUrl: (String) -> Unit = {},
    val rate: () -> Unit = {},
)
