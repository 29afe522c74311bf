package dev.solmedor.core.ops

import dev.solmedor.core.lists.PackageName
import dev.solmedor.core.lists.TvInfo

/**
 * Pure parsers for adb output. No I/O, no state — every function takes the
 * raw stdout and returns a typed value, so they are unit-testable without
 * a device.
 */
object Parse {

    /**
     * `df` output -> the Available (or Free) column of the first data row in
     * kB, or null when no such column or row exists. Human-readable values
     * with a `K`/`M`/`G`/`T` suffix are converted to kB.
     */
    fun dfAvailableKb(out: String): Long? {
        val rows = out.lines()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 4 }
        val header = rows.firstOrNull { "Available" in it || "Free" in it } ?: return null
        val col = header.indexOf("Available").takeIf { it >= 0 } ?: header.indexOf("Free")
        val row = rows.firstOrNull { it !== header && it.size > col } ?: return null
        val cell = row[col]
        cell.toLongOrNull()?.let { return it }
        val value = cell.dropLast(1).toDoubleOrNull() ?: return null
        val factor = when (cell.last().uppercaseChar()) {
            'K' -> 1.0
            'M' -> 1024.0
            'G' -> 1048576.0
            'T' -> 1073741824.0
            else -> return null
        }
        return (value * factor).toLong()
    }

    /** Output -> trimmed, non-empty lines; `\r` is dropped. */
    fun lines(out: String): List<String> =
        out.replace("\r", "").split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    /** `ro.*` props from `getprop` -> map. */
    fun props(out: String): Map<String, String> =
        lines(out).mapNotNull { line ->
            PROP.find(line)?.let { it.groupValues[1] to it.groupValues[2] }
        }.toMap()

    fun tvInfo(props: Map<String, String>): TvInfo {
        // Prefer ro.serialno, then ro.boot.serialno, then a
        // brand-model-device composite when neither is usable.
        val serial = listOf("ro.serialno", "ro.boot.serialno")
            .firstNotNullOfOrNull { key ->
                props[key]?.takeIf { it.isNotBlank() && it != "unknown" }
            }
            ?: "${props["ro.product.brand"]}-${props["ro.product.model"]}-${props["ro.product.device"]}"
        return TvInfo(
            model = props["ro.product.model"].orEmpty(),
            device = props["ro.product.device"].orEmpty(),
            product = props["ro.product.name"].orEmpty(),
            brand = props["ro.product.brand"].orEmpty(),
            manufacturer = props["ro.product.manufacturer"].orEmpty(),
            sdk = props["ro.build.version.sdk"]?.toIntOrNull() ?: 0,
            release = props["ro.build.version.release"].orEmpty(),
            serial = serial,
        )
    }

    /**
     * `package:com.foo` lines from `pm list packages`. Any line without the
     * `package:` prefix makes the whole output unexpected.
     */
    fun packages(out: String): Set<String> {
        val ls = lines(out)
        if (ls.filterNot { it.startsWith("package:") }.isNotEmpty()) {
            throw UnexpectedOutput(Commands.LIST_PACKAGES, out)
        }
        return ls
            .map { it.removePrefix("package:") }
            .map { it.substringAfterLast('=') } // handles "package:/path/base.apk=com.foo" forms
            .filter { PackageName.isValid(it) }
            .toSet()
    }

    /** Last line of output if it is a whole component like `com.foo/.MainActivity`. */
    fun component(out: String): String? =
        lines(out).lastOrNull()?.let { COMPONENT.matchEntire(it)?.value }

    /**
     * Package part of every output line that is entirely a component like
     * `com.foo/.Activity`.
     */
    fun componentsIn(out: String): Set<String> =
        lines(out).mapNotNull { COMPONENT.matchEntire(it)?.groupValues?.get(1) }.toSet()

    /**
     * `dumpsys package` output -> map of each `@`-prefixed header to the last
     * `pkgFlags` line under it, or "" when there is none.
     */
    fun flags(out: String): Map<String, String> {
        val map = linkedMapOf<String, String>()
        var current: String? = null
        for (line in lines(out)) {
            if (line.startsWith("@")) {
                current = line.removePrefix("@").also { map[it] = "" }
            } else if (current != null && "pkgFlags" in line) {
                map[current] = line
            }
        }
        return map
    }

    /**
     * `dumpsys activity activities` -> package of the focused app, or null
     * when it can't be found.
     */
    fun focusedPackage(out: String): String? =
        Regex("""mFocusedApp=\S*\{[^}]*\bu\d+\s+([A-Za-z_][A-Za-z0-9_]*(?:\.[A-Za-z0-9_]+)+)/""")
            .find(out)?.groupValues?.get(1)

    /**
     * `/proc/meminfo` -> MemAvailable in kB, or null when the line is
     * absent or malformed.
     */
    fun memAvailableKb(out: String): Long? =
        lines(out)
            .firstOrNull { it.startsWith("MemAvailable:") }
            ?.split(Regex("\\s+"))
            ?.getOrNull(1)
            ?.toLongOrNull()

    /**
     * Every valid package name followed by `/` anywhere in the given
     * outputs.
     */
    fun ownerPackages(vararg outs: String): Set<String> =
        outs.flatMap { out ->
            Regex("""([A-Za-z_][A-Za-z0-9_]*(?:\.[A-Za-z0-9_]+)+)/""")
                .findAll(out).map { it.groupValues[1] }.toList()
        }.filter { PackageName.isValid(it) }.toSet()

    /**
     * `cname=<owner>[:uid]` lines from `dumpsys wifi` -> the package or shared user that owns each
     * saved network.
     */
    fun wifiOwners(out: String): Set<String> =
        lines(out).filter { it.startsWith("cname=") }
            .map { it.removePrefix("cname=").substringBefore(':') }
            .filter { PackageName.isValid(it) }.toSet()

    /**
     * `dumpsys meminfo` -> proportional-set-size in MB per package, summed
     * over the processes listed in its "Total PSS by process" section.
     */
    fun pssMbByPackage(out: String): Map<String, Int> {
        val section = out.substringAfter("Total PSS by process", "")
            .substringBefore("Total PSS by OOM")
        return PSS_LINE.findAll(section).mapNotNull { m ->
            val pkg = m.groupValues[2].substringBefore(':')
            if (!PackageName.isValid(pkg)) null
            else pkg to m.groupValues[1].replace(",", "").toLong()
        }.groupBy({ it.first }, { it.second }).mapValues { (it.value.sum() / 1024).toInt() }
    }

    /** Per-package on-disk bytes from `dumpsys diskstats`, plus data free/total in kB. */
    data class DiskStats(
        val freeKb: Long?,
        val totalKb: Long?,
        val apps: Map<String, AppBytes>,
    )

    /** One package's app, data and cache bytes, kept separate. */
    data class AppBytes(val app: Long, val data: Long, val cache: Long)

    /**
     * Parses the `Data-Free` line and the four `"Label: [v0, v1, ...]"`
     * arrays `dumpsys diskstats` emits ("Package Names", "App Sizes",
     * "App Data Sizes", "Cache Sizes"). Elements are comma-separated and
     * may be quoted; sizes are matched to names by index, and a missing or
     * unparsable size counts as 0.
     */
    fun diskstats(out: String): DiskStats {
        val free = DATA_FREE.find(out)
        fun array(key: String): List<String> =
            Regex("""$key: \[(.*?)]""").find(out)?.groupValues?.get(1)
                ?.split(',')?.map { it.trim().trim('"') } ?: emptyList()

        val names = array("Package Names")
        val apps = array("App Sizes").map { it.toLongOrNull() ?: 0L }
        val data = array("App Data Sizes").map { it.toLongOrNull() ?: 0L }
        val cache = array("Cache Sizes").map { it.toLongOrNull() ?: 0L }

        val perApp = names.indices
            .filter { PackageName.isValid(names[it]) }
            .associate { i ->
                names[i] to AppBytes(
                    app = apps.getOrElse(i) { 0L },
                    data = data.getOrElse(i) { 0L },
                    cache = cache.getOrElse(i) { 0L },
                )
            }
        return DiskStats(free?.groupValues?.get(1)?.toLongOrNull(),
            free?.groupValues?.get(2)?.toLongOrNull(), perApp)
    }

    /**
     * Parses the mirror scan: package list followed by the sentinel `END`.
     * Returns the valid package names only when `END` is the last line;
     * otherwise returns null, so an unfinished scan is never read as a
     * complete list.
     */
    fun mirror(out: String): Set<String>? {
        val ls = lines(out)
        return when {
            ls.lastOrNull() != "END" -> null
            else -> ls.dropLast(1).filter { PackageName.isValid(it) }.toSet()
        }
    }

    private val PROP = Regex("""^\[([^]]+)]: \[(.*)]$""")
    private val COMPONENT = Regex("""([A-Za-z_][A-Za-z0-9_.]*)/([A-Za-z0-9_.$]+)""")
}

// One line of a `dumpsys meminfo` "Total PSS by process" table:
// "       183,870K: com.foo (pid 30007 / activities)".
internal val PSS_LINE = Regex("""^\s*([\d,]+)K: (\S+) \(pid \d+""", RegexOption.MULTILINE)
/**
 * Group 1 is free kB, group 2 total kB, digits only.
 */
internal val DATA_FREE = Regex("""Data-Free: (\d+)K / (\d+)K total""")
