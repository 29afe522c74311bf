/*
 * Holds fixed user-facing text about DNS ad blocking: two standalone warning strings and two lists
 * of points, with no logic or state.
 */
package dev.solmedor.core.ops

/** What DNS ad blocking does and does not cover, as shown to the user. */
object AdBlockInfo {
    const val SIDE_EFFECT =
        "A few free apps may stop working if they need their ads to load. Turn it off any time."
    /**
     * Makes the same point as the first DOES_NOT_BLOCK entry, as a standalone warning.
     */
    const val YOUTUBE_WARNING =
        "YouTube ads will still show. Only YouTube Premium or a patched YouTube app removes them."

    /**
     * Each entry is a complete sentence ending in a full stop.
     */
    val BLOCKS: List<String> = listOf(
        "Ads and trackers inside apps that load them from ad networks: free games, news and sports apps, banner ads.",
        "The ad and promo rows on the TV's home screen.",
        "The TV's own tracking and telemetry calls.",
    )

    val DOES_NOT_BLOCK: List<String> = listOf(
        "YouTube video ads. YouTube sends them from the same servers as the video.",
        "Ads inside Netflix, Prime Video, Disney+ or Hotstar streams.",
        "Apps that use their own DNS.",
    )
}
