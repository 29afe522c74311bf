package dev.solmedor.core.lists

/**
 * Known Home apps: stock launchers, vendor launchers and SolmeDor's own Home.
 */
object Launchers {

    /** Stock launchers known by package name. */
    val KNOWN_STOCK: Set<String> = setOf(
        "com.google.android.tvlauncher",       // Google
        LAUNCHERX,                              // Google
        "com.google.android.leanbacklauncher",  // AOSP
        "com.mitv.tvhome",                      // Xiaomi
    )

    /** The Home app SolmeDor ships itself. */
    val TIDY_HOME_PACKAGE: String = HomeApp.SIMPLE.pkg
    /**
     * Taken from the same HomeApp entry as TIDY_HOME_PACKAGE, so the package and component always
     * name the same app.
     */
    val TIDY_HOME_COMPONENT: String = HomeApp.SIMPLE.component

    /**
     * True if [pkg] is a Home app: a known stock launcher, setupwraith, one of
     * SolmeDor's Home apps, or a known vendor launcher.
     */
    fun isHomeApp(pkg: String): Boolean =
        pkg in KNOWN_STOCK ||
            pkg == SETUPWRAITH ||
            HomeApp.of(pkg) != null ||
            // Vendor launchers not covered by [HomeApp].
            pkg == "com.amazon.tv.launcher" ||
            pkg.startsWith(CVTE_LAUNCHER)

    /** Google TV setupwraith, counted as a Home app. */
    const val SETUPWRAITH = "com.google.android.tungsten.setupwraith"
    const val LAUNCHERX = "com.google.android.apps.tv.launcherx"
    const val CVTE_LAUNCHER = "com.cvte.tv.launcher"
}
