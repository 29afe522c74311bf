package dev.solmedor.adb

import com.flyfishxu.kadb.Kadb

import dev.solmedor.core.ops.ShellSession
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvShell

import java.io.IOException
import java.io.InputStream

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.Buffer
import okio.ForwardingSource
import okio.source

/**
 * [TvShell] backed by kadb. Files move with kadb's push/pull, and [pushStream] pipes straight from
 * an [InputStream] to the device without first reading the whole file into memory.
 */
class KadbTvShell(private val kadb: Kadb, private val trace: (String) -> Unit = {}) : TvShell, AutoCloseable {

    override suspend fun run(command: String): String = withContext(Dispatchers.IO) {
        try {
            val t = System.nanoTime()
            val out = kadb.shell(command).allOutput
            val ms = (System.nanoTime() - t) / 1_000_000
            // Only the trace is cut to 2000 characters; the full output is still returned.
            trace("$ $command  (${ms} ms)\n" + out.trimEnd().take(2000))
            out
        } catch (e: IOException) {
            trace("$ $command  !! ${e.javaClass.simpleName}: ${e.message}")
            throw TvConnectionLost(e.message ?: "connection lost", e)
        } catch (e: IllegalStateException) {
            // A closed stream is treated as a lost connection as well
            throw TvConnectionLost(e.message ?: "connection lost", e)
        }
    }

    override suspend fun push(bytes: ByteArray, remotePath: String) = withContext(Dispatchers.IO) {
        try {
            // "644" in octal is 420, so the file is written with mode rw-r--r--. The current time
            // becomes its modification time.
            kadb.push(Buffer().write(bytes), remotePath, "644".toInt(8), System.currentTimeMillis())
            trace("push ${bytes.size} bytes -> $remotePath")
        } catch (e: IOException) {
            trace("push $remotePath !! ${e.message}")
            throw TvConnectionLost(e.message ?: "connection lost", e)
        }
    }

    override suspend fun pull(remotePath: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val buf = Buffer()
            kadb.pull(buf, remotePath)
            trace("pull $remotePath (${buf.size} bytes)")
            buf.readByteArray()
        } catch (e: IOException) {
            trace("pull $remotePath !! ${e.message}")
            // Unlike push, a failed pull does not report a lost connection; callers only get null.
            null
        }
    }

    override suspend fun pushStream(source: InputStream, size: Long, remotePath: String, onProgress: (Long) -> Unit) =
        withContext(Dispatchers.IO) {
            var sent = 0L
            val counting = object : ForwardingSource(source.source()) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val n = super.read(sink, byteCount)
                    // The final read returns -1 at end of input, so it is skipped. onProgress
                    // always receives the running total, never the size of one chunk.
                    if (n > 0) {
                        sent += n
                        onProgress(sent)
                    }
                    return n
                }
            }
            try {
                kadb.push(counting, remotePath, "644".toInt(8), System.currentTimeMillis())
                // sent can differ from size if the stream ends early; size is only used in this
                // trace.
                trace("push stream $sent/$size bytes -> $remotePath")
            } catch (e: IOException) {
                trace("push stream $remotePath !! ${e.message}")
                throw TvConnectionLost(e.message ?: "connection lost", e)
            }
        }

    /**
     * Opens kadb's plain `shell:` service as a long-lived session. Returns null — and says so in
     * the trace — if the device refuses the open().
     */
    override suspend fun openSession(): ShellSession? = withContext(Dispatchers.IO) {
        try {
            val stream = kadb.open("shell:")
            // Keep the device-side output drained in the background so unread data can't back up the stream.
            thread(isDaemon = true, name = "solmedor-remote-drain") {
                // exhausted() blocks until more output arrives or the stream ends. Skipping at
                // least one byte forces a fresh read even when the buffer is empty. runCatching
                // lets the thread end quietly once the stream is closed.
                runCatching { while (!stream.source.exhausted()) stream.source.skip(stream.source.buffer.size.coerceAtLeast(1)) }
            }
            trace("remote session open")
            object : ShellSession {
                override suspend fun send(command: String) = withContext(Dispatchers.IO) {
                    try {
                        stream.sink.writeUtf8(command).writeUtf8("\n").flush()
                    } catch (e: IOException) {
                        trace("remote session !! ${e.message}")
                        throw TvConnectionLost(e.message ?: "connection lost", e)
                    }
                }

                override fun close() {
                    runCatching { stream.close() }
                }
            }
        } catch (e: Exception) {
            // Any failure to open means no session is available.
            trace("remote session unavailable: ${e.javaClass.simpleName}: ${e.message}")
            // Callers get null rather than an exception, whatever the cause.
            null
        }
    }

    /** Asks kadb whether the connection to the device still answers. */
    fun isAlive(): Boolean = kadb.connectionCheck()

    override fun close() {
        // Errors on close are swallowed, so closing after the connection has dropped does not
        // throw.
        runCatching { kadb.close() }
    }
}
