package dev.solmedor.core.flow

/** What the connect screen, the scan and the backend tell [ConnectMachine]. */
sealed interface ConnectEvent {
    data object StartScan : ConnectEvent
    /** The time-limited scan has ended. */
    data object ScanDone : ConnectEvent
    data class Pick(val tv: FoundTv) : ConnectEvent
    data class TvFound(val tv: FoundTv) : ConnectEvent
    data class TypedIp(val text: String) : ConnectEvent
    data object AwaitingAllow : ConnectEvent
    data object AllowRetryAvailable : ConnectEvent
    /** A pairing [code], and the pairing [port] when the owner typed one. */
    data class SubmitCode(val code: String, val port: Int?) : ConnectEvent
    data class Result(val attempt: Attempt, val message: String?) : ConnectEvent
    data object Retry : ConnectEvent
    data object Back : ConnectEvent
}
