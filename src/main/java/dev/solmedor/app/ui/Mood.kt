package dev.solmedor.app.ui

import dev.solmedor.app.R

/**
 * The mascot's moods, each with its drawable and an accessibility description.
 */
enum class Mood(val res: Int, val description: String) {
    /**
     * Each description is the accessibility text for its drawable, so update it whenever the
     * artwork changes.
     */
    STAND(R.drawable.mascot_stand, "The SolmeDor mascot, a smiling blue TV"),
    SEARCH(R.drawable.mascot_search, "The mascot looking through a magnifying glass"),
    HAPPY(R.drawable.mascot_happy, "The mascot smiling with its eyes closed"),
    CHEER(R.drawable.mascot_cheer, "The mascot cheering with both arms up"),
    WORRIED(R.drawable.mascot_worried, "The mascot looking a little worried"),
}
