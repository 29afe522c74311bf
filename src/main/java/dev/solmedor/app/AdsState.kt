package dev.solmedor.app

import dev.solmedor.core.ops.AdBlockProvider
import dev.solmedor.core.ops.DnsState

/**
 * Defaults describe the screen before its first load: loading, with no DNS state known yet.
 */
data class AdsState(
    val loading: Boolean = true,
    val dns: DnsState? = null,

    /** False on a TV with no "Private DNS" setting. */
    val supported: Boolean = true,

    val busy: Boolean = false,

    /** Provider waiting for confirmation before the current private DNS
     *  host is replaced. */
    val confirmReplace: AdBlockProvider? = null,

    val message: RestoreUi.Finished? = null,
)
