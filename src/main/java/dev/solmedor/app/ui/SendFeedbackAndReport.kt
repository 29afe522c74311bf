/*
 * Copies the sheet's field states into a draft, passes it to the caller's send callback and writes
 * the result to state, the only holder changed here.
 */
package dev.solmedor.app.ui

import androidx.compose.runtime.MutableState
import dev.solmedor.app.data.FeedbackDraft
import dev.solmedor.app.data.FeedbackKind

// Builds a draft from the sheet's fields, sends it and records "sent" or "failed".
internal suspend fun sendFeedbackAndReport(
    onSend: suspend (FeedbackDraft, Boolean) -> Boolean,
    request: FeedbackRequest,
    kind: MutableState<FeedbackKind>,
    message: MutableState<String>,
    email: MutableState<String>,
    screenshot: MutableState<ByteArray?>,
    includeLog: MutableState<Boolean>,
    state: MutableState<String>,
) {
    // Values are read once here, so edits made while onSend suspends are not sent.
    val draft =
        FeedbackDraft(
            kind = kind.value,
            message = message.value,
            email = email.value,
            page = request.page,
            screenshot = screenshot.value,
        )
    // The log choice travels beside the draft rather than inside it.
    val ok = onSend(draft, includeLog.value)
    state.value = if (ok) "sent" else "failed"
}
