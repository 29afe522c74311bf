/*
 * Feedback categories, each pairing a wire string with a user-facing label.
 */
package dev.solmedor.app.data

enum class FeedbackKind(val wire: String, val label: String) {
    BUG("bug", "Something went wrong"),
    PRAISE("praise", "It worked great"),
    FEATURE("feature", "An idea"),
    QUESTION("question", "A question"),
}
