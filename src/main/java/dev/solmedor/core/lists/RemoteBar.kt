package dev.solmedor.core.lists

/**
 * What goes on the remote's app bar.
 *
 * The bar is user-owned and user-ordered: pinned packages come first, in the
 * order the user saved, and it starts from [DEFAULTS] until anything is saved.
 */
object RemoteBar {
    private const val MIN_SHOWN = 6
    private const val MAX_SHOWN = 12

    val DEFAULTS: List<String> = listOf(
        "com.netflix.ninja",
        "com.google.android.youtube.tv",
        "com.google.android.youtube.tvkids",
        "com.amazon.amazonvideo.livingroom",
        "com.disney.disneyplus",
        "in.startv.hotstar",
        "com.apple.atve.androidtv.appletv",
        "com.sonyliv",
        "com.graymatrix.did",
        "com.spotify.tv.android",
        "com.google.android.youtube.tvmusic",
        "com.plexapp.android",
        "org.xbmc.kodi",
    )

    /**
     * The pinned subset that's actually on this TV, order preserved and
     * duplicates dropped. Falls back to [DEFAULTS] when nothing was saved.
     */
    fun pinned(installed: Collection<String>, saved: List<String>?): List<String> {
        val on = installed.toSet()
        // A null saved list falls back to DEFAULTS, but a saved empty list pins nothing.
        // Uninstalled entries are dropped, and distinct keeps each package's first position.
        return (saved ?: DEFAULTS).filter { it in on }.distinct()
    }

    /**
     * The full presentation order: pinned first (in the user's order),
     * everything else underneath in installed order.
     */
    fun order(installed: List<String>, saved: List<String>?): List<String> {
        val pins = pinned(installed, saved)
        return pins + installed.filterNot { it in pins }
    }

    /**
     * What's actually painted: as many entries as are pinned, but never fewer
     * than [MIN_SHOWN] nor more than [MAX_SHOWN], filled from [order].
     */
    fun bar(installed: List<String>, saved: List<String>?): List<String> {
        val ordered = order(installed, saved)
        // Acts as both a floor and a cap: 2 pinned shows 6 (4 filled from the unpinned), 15 pinned
        // shows 12. With fewer than 6 installed, the bar is simply shorter.
        val shown = pinned(installed, saved).size.coerceIn(MIN_SHOWN, MAX_SHOWN)
        return ordered.take(shown)
    }

    /** Toggle [pkg] in/out of the pinned list. Append/remove keeps the rest's order. */
    fun toggle(installed: List<String>, saved: List<String>?, pkg: String): List<String> {
        val current = pinned(installed, saved)
        // Starts from the filtered pinned list, so the first toggle also saves the defaults. A
        // package that isn't installed is appended but dropped on the next read.
        return if (pkg in current) current - pkg else current + pkg
    }

    /** Move [pkg] by [delta] slots within the pinned list. Out-of-range moves are no-ops. */
    fun move(installed: List<String>, saved: List<String>?, pkg: String, delta: Int): List<String> {
        val current = pinned(installed, saved).toMutableList()
        val i = current.indexOf(pkg)
        val j = i + delta
        // Even a no-op returns the filtered list rather than saved as-is. Example: [a,b,c] moving
        // c by -1 gives i=2, j=1, then [a,b], then [a,c,b].
        if (i < 0 || j !in current.indices) return current
        current.removeAt(i)
        current.add(j, pkg)
        return current
    }
}
