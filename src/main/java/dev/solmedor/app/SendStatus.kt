/*
 * The possible states of a SendItem's status, which defaults to WAITING.
 */
package dev.solmedor.app

enum class SendStatus {
    WAITING, SENDING, SENT, NO_SPACE, FAILED, CANCELLED,
}
