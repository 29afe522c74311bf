/*
 * Builds an action that turns private DNS on with the given provider, returning the resulting
 * state paired with that provider.
 */
package dev.solmedor.app

import dev.solmedor.core.ops.AdBlockProvider
import dev.solmedor.core.ops.DnsState
import dev.solmedor.core.ops.PrivateDns

/**
 * The provider is captured here, so each call of the returned lambda uses and reports that same
 * provider.
 */
internal fun blockAdsAction(provider: AdBlockProvider): suspend (PrivateDns) -> Pair<DnsState, AdBlockProvider> = {
    dns ->
    dns.turnOn(provider) to provider
}
