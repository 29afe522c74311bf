package dev.solmedor.core.ops

/**
 * Only a "hostname" mode whose host exactly matches a known provider's host gets named.
 */
data class DnsState(val mode: String?, val host: String?) {
    /** The provider we can name, or null if it's someone else's. */
    val provider: AdBlockProvider?
        get() = if (mode == "hostname") AdBlockProvider.entries.firstOrNull { it.host == host } else null

    /** Encrypted DNS turned on from somewhere that isn't us. */
    val someoneElses: Boolean get() = mode == "hostname" && provider == null
}
