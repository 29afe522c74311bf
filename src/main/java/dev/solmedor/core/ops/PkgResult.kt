/*
 * Each package operation ends in exactly one of these results, and every variant carries the
 * package name; skips and failures also carry a free-text reason, which the extension below
 * ignores.
 */
package dev.solmedor.core.ops

/** Outcome of handling one package. */
sealed interface PkgResult {
    val pkg: String

    data class Removed(override val pkg: String, val yours: Boolean = false) : PkgResult

    data class Disabled(override val pkg: String) : PkgResult

    data class NotInstalled(override val pkg: String) : PkgResult

    data class AlreadyOff(override val pkg: String) : PkgResult

    data class Skipped(override val pkg: String, val reason: String) : PkgResult

    data class Failed(override val pkg: String, val reason: String) : PkgResult
}

/**
 * True only for Disabled and Removed, so NotInstalled and AlreadyOff count as not off, even though
 * neither leaves the package active.
 */
fun PkgResult.isOff(): Boolean = this is PkgResult.Disabled || this is PkgResult.Removed
