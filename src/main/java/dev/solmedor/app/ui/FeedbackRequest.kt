package dev.solmedor.app.ui

import dev.solmedor.app.data.FeedbackKind

/**
 * What the feedback sheet needs to know: which [kind] tab to land on, the [page] the user was on
 * (attached to the report), and optional [prefill] text for the message.
 */
data class FeedbackRequest(val kind: FeedbackKind, val page: String, val prefill: String = "")
