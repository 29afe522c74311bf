package dev.solmedor.app.net

import dev.solmedor.adb.AdbIdentity
import dev.solmedor.adb.ConnectResult
import dev.solmedor.adb.KadbTvShell
import dev.solmedor.adb.PortProber
import dev.solmedor.adb.TvConnector
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.ops.Debloater
import dev.solmedor.core.ops.TvShell
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * A [Backend] that finds TVs through [Discovery] and connects to and pairs with them over ADB.
 */
class AdbBackend(
    private val discovery: Discovery,
    keyFile: File,
    private val trace: (String) -> Unit,
) : Backend {

    // The ADB identity comes from keyFile and is set before the connector is created.
    init {
        AdbIdentity.use(keyFile)
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the init above
     * must stay above this line for the identity to be in place first.
     */
    private val connector = TvConnector(trace = trace)

    override val saveWaitMs: Long = Debloater.SAVE_WAIT_MS

    override fun scan(): Flow<FoundTv> = discovery.scan()

    /**
     * A TV in legacy open mode, or one advertising no TLS port, is connected on 5555.
     * Otherwise the TLS port is used, and anything short of a connection there is
     * reported as a closed port.
     */
    override suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link {
        val tls = tv.tlsPort
        if (tv.legacyOpen || tls == null) {
            // Unlike the TLS path below, every connect result here keeps its own outcome.
            return connector.connect(tv.host, 5555, onAwaitingAllow).toLink()
        }
        return when (val result = connector.connect(tv.host, tls, onAwaitingAllow)) {
            is ConnectResult.Connected -> result.toLink()
            else -> Link(Attempt.PORT_CLOSED)
        }
    }

    override suspend fun pair(tv: FoundTv, code: String): Link {
        // A TV missing both ports gets the port message, since pairPort is checked before tlsPort.
        val pairPort = tv.pairPort
            ?: return Link(Attempt.FAILED, message = "Type the port shown on your TV.")
        val tlsPort = tv.tlsPort
            ?: return Link(Attempt.FAILED, message = "Open Wireless debugging on your TV again.")
        return connector.pairAndConnect(tv.host, pairPort, code, tlsPort).toLink()
    }

    /**
     * Only OPEN gives true; every other probe result gives false.
     */
    override suspend fun portOpen(host: String): Boolean =
        PortProber.SOCKETS.probe(host, 5555, 1500) == PortProber.Result.OPEN

    private fun ConnectResult.toLink(): Link = when (this) {
        is ConnectResult.Connected -> Link(Attempt.CONNECTED, shell)
        ConnectResult.PortClosed -> Link(Attempt.PORT_CLOSED)
        ConnectResult.Unreachable -> Link(Attempt.UNREACHABLE)
        ConnectResult.Denied -> Link(Attempt.DENIED)
        ConnectResult.AllowTimedOut -> Link(Attempt.ALLOW_TIMED_OUT)
        is ConnectResult.Failed -> Link(Attempt.FAILED, message = message)
    }

    /**
     * Only a KadbTvShell is closed here; any other shell is left open.
     */
    override fun close(shell: TvShell?) {
        (shell as? KadbTvShell)?.close()
    }
}
