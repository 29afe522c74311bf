package dev.solmedor.app

import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.AdBlockProvider
import dev.solmedor.core.ops.DnsState
import dev.solmedor.core.ops.PrivateDns
import dev.solmedor.core.ops.TvShell

/** Runs [block] against a [PrivateDns] bound to the live shell. */
internal fun changeAdsRunner(
    block: suspend (PrivateDns) -> Pair<DnsState, AdBlockProvider>,
    log: ActionLog,
): suspend (TvShell) -> Pair<DnsState, AdBlockProvider> = { shell ->
    block(PrivateDns(shell, log))
}
