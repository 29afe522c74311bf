package dev.solmedor.core.ops

import kotlinx.coroutines.delay

/** Gathers per-app and storage facts from a few shell commands. */
object TvFacts {

    suspend fun read(tv: TvShell): TvFactsReport {
        // Each command fails on its own and yields an empty result, so one broken command never
        // empties the whole report.
        val pmUser = runCatching { Parse.packages(tv.run(Commands.LIST_USER_APPS)) }.getOrDefault(emptySet())
        val pss = runCatching { Parse.pssMbByPackage(tv.run(Commands.MEMINFO_PROCS)) }.getOrDefault(emptyMap())
        val boot = runCatching {
            Parse.componentsIn(
                tv.run(Commands.BOOT_RECEIVERS)
            )
        }.getOrDefault(emptySet())
        val stats = runCatching { Parse.diskstats(tv.run(Commands.DISKSTATS)) }.getOrNull()

        // Bytes to MB, rounded to the nearest MB.
        val mb = { bytes: Long -> ((bytes + 512 * 1024) / (1024 * 1024)).toInt() }

        // A package from any source gets an entry, with 0 for facts that source lacks.
        val packages = pmUser + pss.keys + boot + (stats?.apps?.keys ?: emptySet<String>())

        val apps = LinkedHashMap<String, AppFacts>()
        for (pkg in packages) {
            val s = stats?.apps?.get(pkg)
            apps[pkg] = AppFacts(
                ramMb = pss[pkg] ?: 0,
                startsAtBoot = pkg in boot,
                appMb = s?.let { mb(it.app) } ?: 0,
                dataMb = s?.let { mb(it.data) } ?: 0,
                cacheMb = s?.let { mb(it.cache) } ?: 0,
                yours = pkg in pmUser,
            )
        }

        // Cache bytes are summed before rounding, so the total can exceed the per-app values.
        // Example: three apps with 400 KB each show 0 MB each, but 1200 KB in total rounds to 1
        // MB.
        val cacheMb = mb(stats?.apps?.values?.sumOf { it.cache } ?: 0L)
        val storage = StorageFacts(
            freeMb = stats?.freeKb?.let { (it / 1024).toInt() },
            totalMb = stats?.totalKb?.let { (it / 1024).toInt() },
            cacheMb = cacheMb,
        )
        return TvFactsReport(apps, storage)
    }

    /** Result of a cache trim. [freedMb] is measured from the change in free space on /data. */
    data class CacheResult(
        val freedMb: Int,
        val freeBeforeMb: Int?,
        val freeAfterMb: Int?,
        /** False if the finish marker did not appear within the wait limit. */
        val finished: Boolean,
    )

    /**
     * Trims the system cache with `pm trim-caches`, then measures what it freed from the change
     * in free space on /data.
     *
     * The shell starts a detached trimmer, then polls free space every [pollMs] until the job has
     * written its finish marker (which it writes only after the trim returns) or [maxWaitMs]
     * elapses.
     */
    suspend fun freeCaches(
        tv: TvShell,
        onProgress: (Int) -> Unit = {},
        wait: suspend (Long) -> Unit = { delay(it) },
        pollMs: Long = 1_500,
        maxWaitMs: Long = 240_000,
    ): CacheResult {
        suspend fun freeKb(tv: TvShell): Long? = Parse.dfAvailableKb(tv.run(Commands.DF_DATA))

        val freeBefore = freeKb(tv)
        // Remove the marker first, then start a detached job that trims and writes the marker once
        // the trim returns, so the file only exists after the trim finished.
        tv.run(Commands.TRIM_CACHES_BACKGROUND)

        var waited = 0L
        var finished = false
        var freeAfter = freeBefore
        // The limit counts only wait time, not command time: 240_000 / 1_500 gives at most 160
        // polls.
        while (waited < maxWaitMs) {
            wait(pollMs)
            waited += pollMs
            // A failed df read keeps the previous value, so one bad poll does not reset progress
            // or the final result.
            freeAfter = freeKb(tv) ?: freeAfter
            if (freeBefore != null && freeAfter != null) {
                // Free space can drop from other writes, so a negative change is reported as 0.
                onProgress(((freeAfter - freeBefore) / 1024).toInt().coerceAtLeast(0))
            }
            // Once the marker exists, the trim has finished.
            val status = Parse.lines(tv.run(Commands.TRIM_STATUS))
            if (status.contains("done")) {
                finished = true
                break
            }
        }

        // Final measurement after a finished trim; keeps the last value if it cannot be read.
        if (finished) {
            freeAfter = freeKb(tv) ?: freeAfter
        }
        // If free space could not be read before or after, nothing freed can be shown, so this
        // reports 0.
        val freedMb = if (freeBefore != null && freeAfter != null) {
            ((freeAfter - freeBefore) / 1024).toInt().coerceAtLeast(0)
        } else {
            0
        }
        if (finished) onProgress(freedMb)
        return CacheResult(
            freedMb = freedMb,
            freeBeforeMb = freeBefore?.let { (it / 1024).toInt() },
            freeAfterMb = freeAfter?.let { (it / 1024).toInt() },
            finished = finished,
        )
    }
}
