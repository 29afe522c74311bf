package dev.solmedor.adb

import dev.solmedor.core.ops.TvShell

/** How one dial to a TV ended; each case has its own connect screen. */
sealed interface ConnectResult {
    class Connected(val shell: TvShell) : ConnectResult

    /** The TV answered, but nothing listens on the port: debugging over the network is off. */
    data object PortClosed : ConnectResult

    /** Nothing answered at that address: no reply, a timeout or no route. */
    data object Unreachable : ConnectResult

    /** The TV closed the connection while it asked to allow this phone: Deny, or the prompt was closed. */
    data object Denied : ConnectResult

    /** Nobody answered the TV's Allow prompt in time. */
    data object AllowTimedOut : ConnectResult

    /** Anything else; [message] is the sentence the Failed screen shows, or null for its default. */
    data class Failed(val message: String?) : ConnectResult
}
