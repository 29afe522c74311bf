package dev.solmedor.app.data

/** The numbers behind the shareable "My TV, tidied" card. Small, immutable, easy to render. */
data class ShareStats(
    val appsOff: Int,         // apps turned off
    val tvName: String?,      // e.g. "TCL A81C"
    val freedMb: Int?,        // memory freed in MB, or null when unknown
    val newHome: Boolean,     // whether the card mentions a clean new home screen
    val apps: List<Pair<String, String>>,   // apps shown as tiles (package, label)
)
