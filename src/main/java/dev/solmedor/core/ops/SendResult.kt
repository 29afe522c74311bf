package dev.solmedor.core.ops

/** The outcome of sending a file to the TV. */
sealed interface SendResult {
    /** The file arrived at [remotePath]. */
    data class Sent(val remotePath: String) : SendResult

    /** The file would not fit; [freeBytes] is the free space that was measured. */
    data class NoSpace(val freeBytes: Long) : SendResult

    /** The phone/TV link is not up. */
    data object Disconnected : SendResult
}
