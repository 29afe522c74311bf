// Stand-in for com.flyfishxu.kadb.Kadb, the ADB client of the Kadb library.
// Only the members SolmeDor calls, written from their callers. The ADB wire protocol is handed to
// dev.mobile:dadb. Pairing (TLS + SPAKE2 in the real library) is replaced:
// pair() speaks the stand-in TV's plain line protocol (stubs/dev/solmedor/stubs/tv/StandInTv.kt), and the
// wireless-debugging port is spoken without TLS.
package com.flyfishxu.kadb

import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.exception.AdbAuthException
import dadb.AdbStream
import dadb.AdbSyncStream
import dadb.Dadb
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source

/** One ADB link to a device. Lazy: the first [open], [shell], [push] or [pull] connects (TCP, CNXN, AUTH). */
class Kadb(host: String, port: Int, connectTimeout: Int = 0) : AutoCloseable {
    private val dadb = Dadb.create(host, port, KadbCert.current().keyPair, connectTimeout)
    private val where = "$host:$port"
    @Volatile private var opened = false
    @Volatile private var closed = false

    /** Runs [command] in the device's plain shell; stdout and stderr arrive merged. */
    fun shell(command: String): AdbShellResponse =
        AdbShellResponse(open("shell:$command").use { it.source.readUtf8() })

    fun push(source: Source, remotePath: String, mode: Int, lastModifiedMs: Long) =
        AdbSyncStream(open("sync:")).use { it.send(source, remotePath, mode, lastModifiedMs) }

    fun pull(sink: Sink, remotePath: String) = AdbSyncStream(open("sync:")).use { it.recv(sink, remotePath) }

    /** Before the first stream, a link the device ends (EOF) was ended during AUTH: the key was refused. */
    fun open(destination: String): AdbStream {
        if (closed) throw IOException("connection closed") // dadb would dial again
        val stream = try {
            dadb.open(destination)
        } catch (e: EOFException) {
            if (opened) throw e
            throw AdbAuthException("$where closed the connection during authentication", e)
        }
        opened = true
        // A close() that came while this was still connecting also ends the late link.
        if (closed) {
            dadb.close()
            throw IOException("connection closed")
        }
        return stream
    }

    /** True while the device still answers a command. */
    fun connectionCheck(): Boolean = runCatching { shell("echo") }.isSuccess

    override fun close() {
        closed = true
        dadb.close()
    }

    companion object {
        fun create(host: String, port: Int, connectTimeout: Int = 0) = Kadb(host, port, connectTimeout)

        /** Shows the device [pairingCode] and this identity's public key; a refused code throws IOException. */
        suspend fun pair(host: String, port: Int, pairingCode: String) = withContext(Dispatchers.IO) {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 5_000)
                s.soTimeout = 10_000
                s.sink().buffer().writeUtf8("PAIR $pairingCode ${KadbCert.current().publicKey}\n").flush()
                val answer = s.source().buffer().readUtf8Line() ?: throw IOException("pairing closed")
                if (answer != "OK") throw IOException(answer.removePrefix("FAIL "))
            }
        }
    }
}

class AdbShellResponse(val allOutput: String)
