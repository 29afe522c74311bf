package dev.solmedor.adb

import com.flyfishxu.kadb.Kadb
import com.flyfishxu.kadb.exception.AdbAuthException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Dials a TV over ADB through Kadb and says how it went. [AdbIdentity.use] must have run first, so
 * every dial shows the TV the same key.
 */
class TvConnector(private val trace: (String) -> Unit = {}) {
    /** Dials [host]:[port]; [onAwaitingAllow] runs once if the TV is asking whether to allow this phone. */
    suspend fun connect(host: String, port: Int, onAwaitingAllow: () -> Unit): ConnectResult {
        when (PortProber.SOCKETS.probe(host, port, PROBE_MS)) {
            PortProber.Result.OPEN -> Unit
            PortProber.Result.CLOSED -> return ConnectResult.PortClosed.also { trace("connect $host:$port closed") }
            PortProber.Result.UNREACHABLE -> return ConnectResult.Unreachable.also { trace("connect $host:$port unreachable") }
        }
        val kadb = Kadb.create(host, port, connectTimeout = PROBE_MS)
        val result = coroutineScope {
            val hint = launch { delay(ALLOW_HINT_MS); onAwaitingAllow() }
            try {
                withTimeoutOrNull(ALLOW_LIMIT_MS) { handshake(kadb) } ?: ConnectResult.AllowTimedOut
            } finally {
                hint.cancel()
            }
        }
        if (result !is ConnectResult.Connected) kadb.close()
        trace("connect $host:$port -> ${result.javaClass.simpleName}")
        return result
    }

    /** Pairs with the [code] the TV shows on [pairPort], then dials its wireless-debugging [tlsPort]. */
    suspend fun pairAndConnect(host: String, pairPort: Int, code: String, tlsPort: Int): ConnectResult {
        try {
            Kadb.pair(host, pairPort, code)
        } catch (e: IOException) {
            trace("pair $host:$pairPort !! ${e.javaClass.simpleName}: ${e.message}")
            return ConnectResult.Failed(if (e is ConnectException || e is SocketTimeoutException) PAIRING_GONE else WRONG_CODE)
        }
        return connect(host, tlsPort) {}
    }

    /**
     * The first command forces TCP, CNXN and AUTH. dadb's dial can't be cut, so it runs detached:
     * a wait given up on closes the Kadb, which also ends a link that comes up later.
     */
    private suspend fun handshake(kadb: Kadb): ConnectResult {
        val first = CoroutineScope(Dispatchers.IO).async { runCatching { kadb.shell("echo") } }
        val outcome = try {
            first.await()
        } catch (e: CancellationException) {
            kadb.close()
            throw e
        }
        return outcome.fold({ ConnectResult.Connected(KadbTvShell(kadb, trace)) }) { e ->
            trace("handshake !! ${e.javaClass.simpleName}: ${e.message}")
            when (e) {
                is AdbAuthException -> ConnectResult.Denied
                is ConnectException -> ConnectResult.PortClosed
                is SocketTimeoutException -> ConnectResult.Unreachable
                else -> ConnectResult.Failed(null)
            }
        }
    }

    companion object {
        private const val PROBE_MS = 3_000
        /** Kadb gives no hook for the Allow prompt: a handshake still running after this long is waiting on it. */
        private const val ALLOW_HINT_MS = 1_000L
        /** Longer than the 30 s after which the connect screen offers Try again by itself. */
        private const val ALLOW_LIMIT_MS = 60_000L
        const val WRONG_CODE = "That code didn't work. Check the code on your TV and try again."
        const val PAIRING_GONE = "Your TV stopped offering pairing. Open Pair device with pairing code on your TV again."
    }
}
