package dev.solmedor.core.ops

import java.io.InputStream

class FileSender(private val tv: TvShell) {

    private companion object {
        /** Room kept free for the TV itself, not just our copy. */
        const val RESERVE_BYTES = 200L * 1024 * 1024
    }

    suspend fun freeBytes(): Long? =
        Parse.dfAvailableKb(tv.run(Commands.DF_SDCARD))?.let { it * 1024 }

    /** Names already in SolmeDor. */
    suspend fun takenNames(): Set<String> {
        // Create the folder first: a fresh TV has none, and ls fails without it.
        val out = tv.run(Commands.LIST_SEND_DIR)
        return out.lines().map { it.trim() }.filter { it.isNotEmpty() && it != "ok" }.toSet()
    }

    /**
     * Copy one file. `taken` is the live set the caller threads through, so the
     * second of two same-named files gets a new name instead of clobbering the first.
     */
    suspend fun send(
        name: String,
        size: Long,
        open: () -> InputStream,
        taken: MutableSet<String>,
        onProgress: (done: Long) -> Unit = {},
    ): SendResult = try {
        val free = freeBytes()
        // If df can't be read, free is null and the copy goes ahead unchecked. Otherwise 200 MiB
        // stays spare: with 1 GiB free, files up to 824 MiB fit.
        if (free != null && size > free - RESERVE_BYTES) {
            SendResult.NoSpace(free)
        } else {
            val clean = SafeName.unique(SafeName.clean(name), taken)
            val dest = "/sdcard/Download/SolmeDor/$clean"
            open().use { stream ->
                tv.pushStream(stream, size, dest, onProgress)
            }
            // Recorded only after the push succeeds, so a dropped connection leaves the name free.
            taken.add(clean)
            SendResult.Sent(dest)
        }
    } catch (_: TvConnectionLost) {
        SendResult.Disconnected
    }
}
