package dev.solmedor.core.lists

/** The cards the review screen sorts candidates into; [onByDefault] groups start switched on. */
enum class Group(val title: String, val onByDefault: Boolean) {
    ADS_TRACKING("Ads & tracking", true),
    PRELOADED("Preloaded apps", true),
    VOICE("Voice & assistant", false),
    CASTING("Casting", false),
    UPDATES("Updates", false),
    STREAMING("Streaming apps", false),
}
