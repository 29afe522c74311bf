package dev.solmedor.app

import dev.solmedor.core.ops.AdBlockProvider
import dev.solmedor.core.ops.DnsState
import dev.solmedor.core.ops.PrivateDns

/** Turns private DNS off; no ad-block provider is left in place. */
internal suspend fun unblockAds(dns: PrivateDns): Pair<DnsState, AdBlockProvider?> {
    val result = dns.turnOff()
    // The provider is always null here because DNS is now off.
    return result to null
}
