/*
 * Lists the looks that can be chosen, each pairing an id string with a display title and a short
 * description.
 */
package dev.solmedor.app

/** The looks that can be chosen. */
enum class LookId(val id: String, val title: String, val blurb: String) {
    /**
     * Unlike the other looks, this id is "default" rather than the lowercase enum name.
     */
    CLASSIC("default", "Classic", "Black and simple, the way it comes."),
    AURORA("aurora", "Aurora", "A dark night sky with teal and violet light."),
    GLASS("glass", "Glass", "A frosted dock, soft light and a glow in each app's colour."),
    SCENES("scenes", "Scenes", "14 painted landscapes, a new one every hour."),
}
