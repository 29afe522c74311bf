package dev.solmedor.core.lists

/** Sorts list entries into groups and derives the candidates offered for removal. */
object Grouping {
    /** Package name fragments that mark a streaming app. */
    private val STREAMING_PKGS = listOf(
        "netflix", "youtube", "amazonvideo", "primevideo", "disney", "hulu", "hotstar", "spotify",
        "twitch", "plex", "wbd.stream", "hbo", "peacock", "paramount", "tubi", "pluto", "crunchyroll",
        "dazn", "zee5", "sonyliv", "jio", "erosnow", "eros.now", "mubi", "apple.atve", "rakuten",
        "viki", "vudu", "fubo", "sling", "deezer", "tidal", "amazon.music", "google.android.videos",
        "tvmusic",
    )

    /**
     * Sections that leave the app to the owner. Entries in them start unchecked,
     * except under Ads & tracking.
     */
    private val OWNER_CHOICE =
        Regex("choice|optional|not used|personal|unused|comment out", RegexOption.IGNORE_CASE)

    /** Notes that mean an entry is not to be offered for removal. */
    internal val NOT_OFFERED =
        Regex("protected|not on this|refused|cannot|can't|keep|needed|build-and-install|not installed",
            RegexOption.IGNORE_CASE)

    /**
     * Checks run in a fixed order and the first match wins, so a package matching both voice and
     * streaming terms lands in VOICE. Reordering them moves apps between groups.
     */
    fun groupOf(entry: ListEntry): Group {
        val pkg = entry.pkg.lowercase()
        // Section and note are searched as one lowercase string, so a section title alone can
        // decide the group.
        val note = "${entry.section} ${entry.note}".lowercase()

        if (pkg.containsAny("katniss", "alexa", "assistant", "voice", "speech", "vui", "micmanager") ||
            note.containsAny("voice", "assistant", "alexa", "microphone")
        ) return Group.VOICE

        if (pkg.containsAny("mediashell", "airplay", "miracast", "dlna", "milink", "screencast",
                "mirror", "chromecast", ".cast") ||
            note.containsAny("cast", "mirroring", "airplay", "miracast", "dlna")
        ) return Group.CASTING

        if (pkg.containsAny(".ota", "ota.", "update", "upgrade", "fota") ||
            note.containsAny("firmware update", "ota", "updater", "update service")
        ) return Group.UPDATES

        if (STREAMING_PKGS.any(pkg::contains) || note.contains("streaming")) return Group.STREAMING

        // The leading space in " ad" keeps it from matching inside a word such as "load".
        if (note.containsAny("telemetry", "tracking", "analytics", "acr", " ad", "ads", "promo",
                "recommendation", "sponsored", "patchwall", "content row", "feedback", "report",
                "metrics", "samba", "alphonso", "demo", "shop", "store mode", "retail",
                "hotel", "data collection") ||
            pkg.containsAny("analytics", "ads", "acr", "telemetry", "tracker", "report",
                "feedback", "demo")
        ) return Group.ADS_TRACKING

        // Anything that matches no earlier rule falls here.
        return Group.PRELOADED
    }

    /**
     * Installed entries of [list] that may be removed: its entries plus the optional
     * ones whose note doesn't refuse them, minus home apps and protected packages.
     * Optional entries, owner-choice sections outside Ads & tracking and remote
     * essentials start unchecked.
     */
    fun candidates(
        list: DebloatList,
        installed: Set<String>,
        liveProtected: Set<String> = emptySet(),
    ): List<Candidate> =
        (list.entries.map { it to false } + list.optional.filterNot { NOT_OFFERED.containsMatchIn(it.note) }.map { it to true })
            .filter { (e, _) -> e.pkg in installed }
            .filterNot { (e, _) -> Launchers.isHomeApp(e.pkg) }
            .filterNot { (e, _) -> Protected.isProtected(e.pkg, liveProtected, list.keep) }
            .map { (e, optional) ->
                val group = groupOf(e)
                // Owner choice is read from the section name only, never from the note.
                val ownerChoice = OWNER_CHOICE.containsMatchIn(e.section)
                Candidate(
                    pkg = e.pkg,
                    label = AppLabels.label(e.pkg, e.note),
                    note = e.note,
                    group = group,
                    optional = optional,
                    // On only for a non-optional entry whose group defaults on, outside an
                    // owner-choice section (Ads & tracking excepted), and not a remote essential.
                    selected = !optional &&
                        group.onByDefault &&
                        (!ownerChoice || group == Group.ADS_TRACKING) &&
                        e.pkg !in Protected.REMOTE_ESSENTIALS,
                )
            }
            .sortedWith(compareBy({ it.group.ordinal }, { it.label.lowercase() }))

    /**
     * Installed entries from any list in [lists] that aren't already [alreadyShown],
     * refused by a note, kept by a list or [keep], a home app or protected.
     * All of them start unchecked.
     */
    fun moreCandidates(
        lists: List<DebloatList>,
        installed: Set<String>,
        liveProtected: Set<String>,
        keep: Set<String>,
        alreadyShown: Set<String> = emptySet(),
    ): List<Candidate> {
        // A package kept by any list in the catalog is never offered, not only by its own list.
        val allKeep = lists.flatMap { it.keep }.toSet() + keep
        // A refusing note in any list excludes the package here, even where another list offers
        // it.
        val notOffered = lists
            .flatMap { it.entries + it.optional }
            .filter { NOT_OFFERED.containsMatchIn(it.note) }
            .mapTo(mutableSetOf(), ListEntry::pkg)
        // distinctBy keeps the first entry in catalog order, so that entry's note supplies the
        // label and group.
        return lists.asSequence()
            .flatMap { (it.entries + it.optional).asSequence() }
            .filter { it.pkg in installed }
            .filter { it.pkg !in alreadyShown && it.pkg !in notOffered && it.pkg !in allKeep }
            .filterNot { Launchers.isHomeApp(it.pkg) }
            .filterNot { Protected.isProtected(it.pkg, liveProtected, keep) }
            .distinctBy { it.pkg }
            .map { Candidate(it.pkg, AppLabels.label(it.pkg, it.note), it.note, groupOf(it), selected = false, optional = true) }
            .sortedWith(compareBy({ it.group.ordinal }, { it.label.lowercase() }))
            .toList()
    }

    /**
     * This is a plain case-sensitive substring test. Callers lowercase the text, and every needle
     * is lowercase.
     */
    private fun String.containsAny(vararg needles: String) = needles.any { it in this }
}
