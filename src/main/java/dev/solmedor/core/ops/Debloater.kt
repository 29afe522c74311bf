package dev.solmedor.core.ops

/**
 * Same Disabled-or-Removed test as DebloatOutcome.disabledCount, so both agree on what counts.
 */
fun PkgResult.isOff(): Boolean = this is PkgResult.Disabled || this is PkgResult.Removed
