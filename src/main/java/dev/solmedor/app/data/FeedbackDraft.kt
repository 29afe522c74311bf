/*
 * Holds one feedback submission: its kind and message, plus optional email, page, log and
 * screenshot bytes.
 */
package dev.solmedor.app.data

data class FeedbackDraft(
    val kind: FeedbackKind,
    val message: String,
    val email: String = "",
    val page: String = "",
    val log: String? = null,
    val screenshot: ByteArray? = null,
)
