package dev.solmedor.core.flow

/**
 * A TV the phone can try: found by a scan, typed as an address, saved, or the demo.
 * [legacyOpen]: its legacy ADB port (5555) answers. [tlsPort]/[pairPort]: the ports its
 * wireless debugging announces; null when unknown.
 */
data class FoundTv(
    val host: String,
    val name: String? = null,
    val model: String? = null,
    val legacyOpen: Boolean = false,
    val tlsPort: Int? = null,
    val pairPort: Int? = null,
) {
    val title: String get() = name ?: host
    val subtitle: String get() = model ?: host
}
