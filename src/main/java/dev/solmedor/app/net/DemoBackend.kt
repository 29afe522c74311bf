package dev.solmedor.app.net

import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.testing.FakeTv
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A walkthrough of the flow against a fake TV: no real TV is involved.
 *
 * Finding a device and pairing are simulated, and the shell steps are delayed
 * so they're watchable.
 */
class DemoBackend(
    val tv: FakeTv = FakeTv.tclG06(),
    // Looks up a real APK on disk for a package name, or null if there is none.
    private val phoneApk: (String) -> File? = { null },
) : Backend {

    /** Debugging starts on. */
    var debuggingOn = true

    init {
        tv.playStoreInstalls = true
    }

    /** Pause used on the save step. */
    override val saveWaitMs: Long = 1_200

    override fun scan(): Flow<FoundTv> = flow {
        delay(700)
        emit(DEMO)
    }

    override suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link {
        delay(500)
        onAwaitingAllow() // pretend to block on the on-TV Allow
        delay(1_500)
        // Connecting turns debugging back on after portOpen switched it off.
        debuggingOn = true
        return Link(Attempt.CONNECTED, SlowShell(this.tv, phoneApk))
    }

    // The code is ignored; pairing always succeeds the way connect does.
    override suspend fun pair(tv: FoundTv, code: String) = connect(tv) {}

    /** The port is never open; checking it turns debugging off. */
    override suspend fun portOpen(host: String): Boolean {
        debuggingOn = false
        return false
    }

    /** The TVs the demo offers beside a scan: the one demo TV. */
    fun foundTvs(): Iterable<FoundTv> = listOf(DEMO)

    companion object {
        val DEMO = FoundTv("demo", "Demo TV (no real TV)", "TCL Smart TV Pro", true)
    }

    /**
     * The fake behind a [TvShell], with each step delayed so
     * the demo is paced like a real TV.
     */
    private class SlowShell(
        private val tv: FakeTv,
        private val phoneApk: (String) -> File?,
    ) : TvShell {
        /** Pretend an "installed" package's APK lives at /data/app/<pkg>/base.apk,
         *  backed by the real file on disk. */
        private val lent = LinkedHashMap<String, File>()

        override suspend fun run(command: String): String {
            delay(40)
            // The last space-separated word is the package for "pm path" and the remote path for
            // "stat", so one lookup covers both.
            val pkg = command.trim().substringAfterLast(' ')
            if (command.startsWith("pm path ") && pkg in tv.installed) {
                val src = phoneApk(pkg)
                // Without a readable file on disk, the fake answers "pm path" as usual.
                if (src != null && src.canRead()) {
                    val p = "/data/app/$pkg/base.apk"
                    lent[p] = src
                    return "package:$p\n"
                }
            }
            // Only "stat -c %s" on a lent path is answered from the disk file; any other command
            // falls through to the fake.
            lent[pkg]?.let {
                if (command.startsWith("stat -c %s ")) return "${it.length()}\n"
            }
            return tv.run(command)
        }

        override suspend fun push(bytes: ByteArray, remotePath: String) { delay(300); tv.push(bytes, remotePath) }
        /**
         * Lent paths are read from disk, not from the fake.
         */
        override suspend fun pull(remotePath: String): ByteArray? =
            lent[remotePath]?.readBytes() ?: tv.pull(remotePath)
    }
}
