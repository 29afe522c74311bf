package dev.solmedor.core.lists

/** The tiers an app can be sorted into, each with its display title. */
enum class Tier(val title: String) {
    /**
     * Declaration order sets ordinal and compareTo order.
     */
    RECOMMENDED("Recommended"),

    YOUR_CALL("Your call"),

    OTHER_TVS("Seen on other TVs"),

    YOURS("Apps you installed"),

    UNLISTED("Not on any list"),

    LOCKED("Kept safe"),
}
