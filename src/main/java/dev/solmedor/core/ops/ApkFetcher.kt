package dev.solmedor.core.ops

import dev.solmedor.core.lists.PackageName

/** Pulls an installed package's APK off the TV, if it is small enough. */
class ApkFetcher(
    private val tv: TvShell,
    // 12 MiB
    private val maxBytes: Long = 12L * 1024 * 1024,
) {
    /**
     * Only absolute .apk paths made of these characters reach the shell command below. Spaces,
     * quotes and ';' fail the match.
     */
    private val PATH = Regex("^/[A-Za-z0-9_./~@+=-]+\\.apk$")

    /**
     * The APK bytes of [pkg], preferring its base.apk. Null when no safe path
     * is found, its size is unknown, empty or over [maxBytes], or the TV is lost.
     */
    suspend fun fetch(pkg: String): ByteArray? = try {
        val base = Parse.lines(tv.run("pm path " + PackageName.require(pkg)))
            .firstOrNull { it.startsWith("package:") && it.endsWith("base.apk") }
        // When no line ends in base.apk, the first package: line is used.
        val line = base ?: Parse.lines(tv.run("pm path $pkg")).firstOrNull { it.startsWith("package:") }
        val path = line?.removePrefix("package:")?.takeIf { PATH.matches(it) }
        // Non-numeric stat output gives null, which returns null.
        val size = if (path == null) null else tv.run("stat -c %s $path").trim().toLongOrNull()
        if (path == null || size == null || size <= 0L || size > maxBytes) {
            null
        } else {
            tv.pull(path)
        }
    } catch (lost: TvConnectionLost) {
        null
    }
}
