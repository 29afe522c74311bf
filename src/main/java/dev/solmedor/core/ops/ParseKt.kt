package dev.solmedor.core.ops

// One line of a `dumpsys meminfo` "Total PSS by process" table:
// "       183,870K: com.foo (pid 30007 / activities)".
internal val PSS_LINE = Regex("""^\s*([\d,]+)K: (\S+) \(pid \d+""", RegexOption.MULTILINE)
/**
 * Group 1 is free kB, group 2 total kB, digits only.
 */
internal val DATA_FREE = Regex("""Data-Free: (\d+)K / (\d+)K total""")
