package dev.solmedor.core.flow

/** What the connect screen shows; [ConnectMachine] moves between these. */
sealed interface ConnectState {
    /** Searching the network; [done] once the search has ended with [found] not empty. */
    data class Scanning(
        val found: List<FoundTv> = emptyList(),
        val done: Boolean = false,
        val lookingFor: String? = null,
    ) : ConnectState

    /** The search ended empty, or a typed address was refused ([badIp]). */
    data class NothingFound(val badIp: Boolean = false) : ConnectState
    data class Connecting(val tv: FoundTv) : ConnectState
    /** The TV shows its "Allow debugging?" prompt; [canRetry] once waiting has gone on long. */
    data class PressAllow(val tv: FoundTv, val canRetry: Boolean = false) : ConnectState
    data class Connected(val tv: FoundTv) : ConnectState
    /** The TV wants a pairing code; [busy] while the code is being tried. */
    data class Pairing(val tv: FoundTv, val busy: Boolean = false, val error: String? = null) : ConnectState
    data class TurnOnDebugging(val tv: FoundTv) : ConnectState
    data class Unreachable(val tv: FoundTv) : ConnectState
    data class Denied(val tv: FoundTv) : ConnectState
    data class Failed(val tv: FoundTv, val message: String) : ConnectState
}
