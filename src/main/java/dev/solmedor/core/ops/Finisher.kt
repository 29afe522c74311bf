package dev.solmedor.core.ops

/** The last checks after a clean-up: memory won back, and whether debugging was turned off. */
object Finisher {
    /** [freedMb] is null when either reading is unknown. */
    data class Report(val freedMb: Int?)

    /** Memory available now against [beforeKb], the snapshot's reading. */
    suspend fun measure(tv: TvShell, beforeKb: Long?): Report {
        val afterKb = Parse.memAvailableKb(tv.run(Commands.MEMINFO))
        val freed = if (beforeKb != null && afterKb != null) ((afterKb - beforeKb) / 1024).toInt().coerceAtLeast(0) else null
        return Report(freed)
    }

    /** Debugging is off once the TV's debugging port no longer answers [portOpen]. */
    suspend fun debuggingOff(portOpen: suspend () -> Boolean): Boolean = !portOpen()
}
