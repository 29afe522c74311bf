package dev.solmedor.app

import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.DnsState
import dev.solmedor.core.ops.PrivateDns
import dev.solmedor.core.ops.TvShell

/** Reads the current private-DNS state from the live shell. */
internal fun enterAdsDns(log: ActionLog): suspend (TvShell) -> DnsState =
    { shell ->
        PrivateDns(shell, log).read()
    }
