package dev.solmedor.app.net

import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.ops.TvShell
import kotlinx.coroutines.flow.Flow

/**
 * Network operations on TVs: discovery, connecting, pairing and port probing.
 */
interface Backend {

    /** Finds TVs on the network. */
    fun scan(): Flow<FoundTv>

    /**
     * Connects to [tv]. [onAwaitingAllow] is called while the TV waits for its Allow prompt
     * to be answered.
     */
    suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link

    /** Pairs with [code] and connects in the same step. */
    suspend fun pair(tv: FoundTv, code: String): Link

    /** True when [host]:5555 is open. */
    suspend fun portOpen(host: String): Boolean

    /** Wait time in milliseconds used by the controller after saving. */
    val saveWaitMs: Long

    /**
     * By default a shell is closed only when it is AutoCloseable, and any other shell is left
     * open. Implementations may narrow this, as AdbBackend does.
     */
    fun close(shell: TvShell?) {
        (shell as? AutoCloseable)?.close()
    }
}
