package dev.solmedor.adb

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tells whether something listens on a TV's port, without speaking to it. */
interface PortProber {
    suspend fun probe(host: String, port: Int, timeoutMs: Int): Result

    /** OPEN: it accepted. CLOSED: the host refused. UNREACHABLE: no answer in time, or no route. */
    enum class Result { OPEN, CLOSED, UNREACHABLE }

    companion object {
        /** A plain TCP connect, on the IO threads. */
        val SOCKETS: PortProber = object : PortProber {
            override suspend fun probe(host: String, port: Int, timeoutMs: Int): Result = withContext(Dispatchers.IO) {
                try {
                    Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
                    Result.OPEN
                } catch (e: ConnectException) {
                    Result.CLOSED
                } catch (e: IOException) {
                    Result.UNREACHABLE
                }
            }
        }
    }
}
