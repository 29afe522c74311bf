package dev.solmedor.core.lists

/** A home screen app SolmeDor can set up, and how it is installed. */
enum class HomeApp(
    /** Package name. */
    val pkg: String,
    /** Activity class to launch, relative to [pkg]; empty when none is named. */
    val activity: String,
    /** Lowest SDK level it is offered on. */
    val minSdk: Int,
    /** Bundled APK in assets/, or null when only Google Play ships it. */
    val asset: String?,
    /** Whether its dock is set up through configuration. */
    val dockByConfig: Boolean,
) {
    SIMPLE("com.ansub.tvhome", ".MainActivity", 21, "tvhome.apk", dockByConfig = false),
    STYLED("com.gathin.tvhome", ".MainActivity", 26, "cleanyourtv-home.apk", dockByConfig = true),
    PROJECTIVY("com.spocky.projengmenu", "", 22, null, dockByConfig = false);

    /**
     * SIMPLE gives "com.ansub.tvhome/.MainActivity". PROJECTIVY names no activity, so it gives
     * "com.spocky.projengmenu/" ending in a bare slash.
     */
    val component: String get() = "$pkg/$activity"
    val fromPlayStore: Boolean get() = asset == null

    companion object {
        /**
         * Returns null for any package not among these entries.
         */
        fun of(pkg: String?) = entries.firstOrNull { it.pkg == pkg }
    }
}
