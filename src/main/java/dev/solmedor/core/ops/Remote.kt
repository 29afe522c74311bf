package dev.solmedor.core.ops

/** The high-level intents the remote screen sends. */
class Remote(private val tv: TvShell) : AutoCloseable {

    // One persistent shell for key presses + typing, so each tap isn't a fresh
    // adb connection. Lazily opened; if we can't open one we fall back to plain
    // one-shot commands.
    private var session: ShellSession? = null
    /**
     * Set before the open attempt, so a failed open isn't retried on every press; only a lost
     * connection resets it.
     */
    private var triedSession = false

    /** Fire a remote key through the live input channel. */
    suspend fun press(key: RemoteKey) = send(RemoteCommands.key(key))

    /** Type onto the focused on-screen field. False if the text can't be sent this way. */
    suspend fun type(text: String): Boolean {
        // A null command means the text can't be sent as input; nothing is sent then.
        val cmd = TextInput.command(text) ?: return false
        send(cmd)
        return true
    }

    /**
     * The catalog's app list. Prefer leanback launchers (native TV apps); if a
     * phone-only box reports none, fall back to the regular launcher list so it
     * isn't empty.
     */
    suspend fun apps(): List<TvApp> {
        val found = RemoteParse.apps(tv.run(RemoteCommands.TV_APPS))
        if (found.isNotEmpty()) return found
        return RemoteParse.apps(tv.run(RemoteCommands.PHONE_APPS))
    }

    /** Open an app (opens it, doesn't change its enabled state). */
    suspend fun launch(app: TvApp) {
        tv.run(RemoteCommands.launch(app))
    }

    private suspend fun send(command: String) {
        if (!triedSession) {
            triedSession = true
            session = runCatching { tv.openSession() }.getOrNull()
        }
        val live = session
        if (live != null) {
            // Discard the dead session and reset the flag so the next send tries a fresh one, then
            // rethrow so the caller sees the drop.
            try { live.send(command) } catch (lost: TvConnectionLost) {
                runCatching { live.close() }
                session = null
                triedSession = false
                throw lost
            }
        } else {
            tv.run(command)
        }
    }

    /**
     * triedSession stays set, so sends after close use one-shot commands and never open a new
     * session.
     */
    override fun close() {
        runCatching { session?.close() }
        session = null
    }
}
