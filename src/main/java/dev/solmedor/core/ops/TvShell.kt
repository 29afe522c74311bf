package dev.solmedor.core.ops

import java.io.InputStream

/**
 * The way core run logic touches the TV: run commands and move bytes.
 */
interface TvShell {
    suspend fun run(command: String): String

    /** A session for a burst of reads/writes.
     *  Null when the transport has no reusable stream:
     *  callers must treat it as a pure accelerator and fall back to plain
     *  [run]/[pull]/[push]. */
    suspend fun openSession(): ShellSession? = null

    /**
     * Read the file at [remotePath]. Null when the transport does not support it.
     */
    suspend fun pull(remotePath: String): ByteArray? = null

    suspend fun push(bytes: ByteArray, remotePath: String)

    /**
     * Send [size] bytes from [source] to [remotePath] on the TV and report
     * progress in bytes.
     */
    suspend fun pushStream(
        source: InputStream,
        size: Long,
        remotePath: String,
        onProgress: (Long) -> Unit = {},
    ) {
        // Fallback for transports that lack a streaming channel:
        // read fully and reuse push, then report completion.
        val bytes = source.readBytes()
        // The whole stream is held in memory; [size] is not checked here.
        push(bytes, remotePath)
        // Progress is reported once, with the bytes actually read, which can differ from [size].
        onProgress(bytes.size.toLong())
    }
}
