package dev.solmedor.core.ops

/** One open interactive shell on the TV. */
interface ShellSession : AutoCloseable {
    /** Send one line into the shell. */
    suspend fun send(command: String)

    /**
     * As AutoCloseable, a session can be scoped with use { }, which closes it even on exceptions.
     */
    override fun close()
}
