package dev.solmedor.core.ops

/** The blocking DNS servers on offer, with what each blocks. */
enum class AdBlockProvider(val host: String, val title: String, val blurb: String) {
    /**
     * host is a bare DNS hostname; title and blurb are display text.
     */
    ADS("dns.adguard-dns.com", "Ads and trackers", "AdGuard DNS"),
    FAMILY("family.adguard-dns.com", "Ads, trackers and adult sites", "AdGuard Family"),
}
