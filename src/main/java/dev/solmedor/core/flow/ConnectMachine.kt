package dev.solmedor.core.flow

import dev.solmedor.core.flow.ConnectEvent as E
import dev.solmedor.core.flow.ConnectState as S

/**
 * The connect flow as a pure reduce over [ConnectState] (S), driven by [ConnectEvent] (E). An
 * event that doesn't fit the current state, such as a late report from a scan or attempt that is
 * no longer shown, returns the state unchanged.
 */
object ConnectMachine {

    private val IP = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")

    /** Four dot-separated numbers, each 0-255. */
    fun isIp(text: String): Boolean =
        IP.matchEntire(text)?.groupValues?.drop(1)?.all { it.toInt() <= 255 } == true

    fun reduce(state: S, event: E): S = when (event) {
        E.StartScan -> S.Scanning()
        E.ScanDone -> when {
            state !is S.Scanning -> state
            state.found.isEmpty() -> S.NothingFound()
            else -> state.copy(done = true)
        }
        is E.Pick -> if (state is S.Scanning) S.Connecting(event.tv) else state
        // A TV reported again under the same host replaces its earlier report in place.
        is E.TvFound -> when {
            state !is S.Scanning -> state
            state.found.none { it.host == event.tv.host } -> state.copy(found = state.found + event.tv)
            else -> state.copy(found = state.found.map { if (it.host == event.tv.host) event.tv else it })
        }
        is E.TypedIp -> when {
            state !is S.Scanning && state !is S.NothingFound -> state
            isIp(event.text) -> S.Connecting(FoundTv(event.text))
            else -> S.NothingFound(badIp = true)
        }
        E.AwaitingAllow -> if (state is S.Connecting) S.PressAllow(state.tv) else state
        E.AllowRetryAvailable -> if (state is S.PressAllow) state.copy(canRetry = true) else state
        // The typed port travels on the TV, the only thing the pairing backend is handed.
        is E.SubmitCode ->
            if (state is S.Pairing && !state.busy) S.Pairing(
                state.tv.copy(pairPort = event.port ?: state.tv.pairPort), busy = true, error = null,
            ) else state
        is E.Result -> when (state) {
            is S.Connecting -> result(state.tv, event, pairing = false)
            is S.PressAllow -> result(state.tv, event, pairing = false)
            is S.Pairing -> if (state.busy) result(state.tv, event, pairing = true) else state
            else -> state
        }
        E.Retry -> when (state) {
            is S.PressAllow -> if (state.canRetry) S.Connecting(state.tv) else state
            is S.TurnOnDebugging -> S.Connecting(state.tv)
            is S.Unreachable -> S.Connecting(state.tv)
            is S.Denied -> S.Connecting(state.tv)
            is S.Failed -> S.Connecting(state.tv)
            else -> state
        }
        E.Back -> if (state is S.Scanning || state is S.Connected) state else S.Scanning()
    }

    private fun result(tv: FoundTv, e: E.Result, pairing: Boolean): S = when (e.attempt) {
        Attempt.CONNECTED -> S.Connected(tv)
        // A TV that announces a TLS port but won't connect there wants pairing first.
        Attempt.PORT_CLOSED -> if (tv.tlsPort != null) S.Pairing(tv) else S.TurnOnDebugging(tv)
        Attempt.UNREACHABLE -> S.Unreachable(tv)
        Attempt.DENIED -> S.Denied(tv)
        Attempt.ALLOW_TIMED_OUT -> S.PressAllow(tv, canRetry = true)
        Attempt.FAILED ->
            if (pairing) S.Pairing(tv, error = e.message ?: FAILED_TEXT)
            else S.Failed(tv, e.message ?: FAILED_TEXT)
    }

    private const val FAILED_TEXT = "The TV stopped answering before SolmeDor could connect."
}
