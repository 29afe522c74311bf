/*
 * Builds one row per installed, non-disabled package, each with a tier, a note, a label and a
 * group. It combines this TV's candidates from Grouping with every list's offered and not-offered
 * entries, the packages other lists keep, and checks from Launchers and Protected. A fixed order
 * of checks picks each row's tier, and TRADE_OFFS can supply a stronger note. Rows come back
 * sorted by tier, then by label.
 */
package dev.solmedor.core.lists

/**
 * The Stock apps screen's model: every installed package with a plain-English reason and
 * a tier.
 */
object AllApps {
    /**
     * Why turning a recommended app off costs something, where the catalog's note undersells it.
     */
    val TRADE_OFFS = mapOf(
        "com.google.android.katniss" to "The remote's mic button stops working.",
        "com.google.android.tv.assistant" to "The remote's mic button stops working.",
        "com.google.android.tv.remote.service" to
            "The remote's mic and the Google TV phone remote stop working.",
        "com.google.android.apps.mediashell" to "Casting to this TV stops working.",
        "com.tcl.ttvs" to "Stops TCL tracking, but TCL firmware updates stop too.",
        "com.google.android.youtube.tvmusic" to "YouTube Music won't open.",
        "com.google.android.apps.nbu.smartconnect.tv" to "Sharing from a phone to the TV stops.",
        "com.tcl.keyhelp" to "Some remote buttons may stop opening their apps.",
        "com.tcl.micmanager" to "The remote's mic may stop working.",
        "com.tcl.suspension" to "TCL's floating shortcut button goes away.",
        "com.google.android.videos" to "The Google TV store and its Live TV rows go away.",
    )

    /**
     * When list is null there are no candidates and the keep check is skipped, so rows fall
     * through to the cross-list checks.
     */
    fun build(
        list: DebloatList?,
        lists: List<DebloatList>,
        installed: Set<String>,
        disabled: Set<String>,
        preselect: Set<String>,
        liveProtected: Set<String>,
    ): List<AppRow> {
        // Disabled packages don't count as installed here.
        val installed = installed - disabled
        // This TV's candidates, by package.
        val candidates = if (list != null) Grouping.candidates(list, installed, liveProtected).associateBy { it.pkg } else emptyMap()
        // Pairs each entry and optional entry of every list with its list id, then drops entries
        // whose note matches NOT_OFFERED.
        val offered = lists.flatMap { list ->
            (list.entries + list.optional).map { list.id to it }
        }.filter { !Grouping.NOT_OFFERED.containsMatchIn(it.second.note) }
        // Offered catalog entries, by package.
        val entriesByPkg = offered.groupBy({ it.second.pkg }, { it.second })
        // A package can land here and still be offered by another list; the not-offered check
        // below only locks it when no list offers it.
        val notOfferedPkgs = lists.flatMap { it.entries + it.optional }
            .filter { Grouping.NOT_OFFERED.containsMatchIn(it.note) }.mapTo(mutableSetOf()) { it.pkg }
        // With a null list, the id comparison keeps every list.
        val others = lists.filter { it.id != list?.id }
        val keepElsewhere = others.flatMapTo(mutableSetOf()) { it.keep }

        val rows = installed.sorted().map { pkg ->
            val candidate = candidates[pkg]
            // Note and group come from the first offered entry found, so list order decides them
            // for packages on several lists.
            val note = entriesByPkg[pkg]?.firstOrNull()?.note.orEmpty()
            val label = AppLabels.label(pkg, note)
            val group = entriesByPkg[pkg]?.firstOrNull()?.let { Grouping.groupOf(it) } ?: Group.PRELOADED
            val reason = Protected.reason(pkg, liveProtected)
            fun row(tier: Tier, note: String, selected: Boolean = false) =
                AppRow(pkg, label, tier, note, selected, group)
            // Checks run in priority order and the first match wins, so a home-screen app that is
            // also a candidate is still LOCKED.
            when {
                Launchers.isHomeApp(pkg) -> row(Tier.LOCKED,
                    "Your TV's home screen. Change it with Home screen.")
                // A reason such as "abc" becomes "Abc.".
                reason != null -> row(Tier.LOCKED, reason.replaceFirstChar { it.uppercase() } + ".")
                pkg in preselect -> row(
                    Tier.YOURS,
                    "Uninstalling is permanent. Get it again from Google Play.",
                )
                // Trade-offs replace the candidate's note only for remote essentials.
                candidate != null -> AppRow(pkg, candidate.label, if (candidate.selected) Tier.RECOMMENDED else Tier.YOUR_CALL,
                    TRADE_OFFS[pkg]?.takeIf { pkg in Protected.REMOTE_ESSENTIALS } ?: candidate.note,
                    candidate.selected, candidate.group)
                // This TV's own list keeps it: a risk call if other TVs turn it off, else locked.
                list != null && pkg in list.keep -> {
                    // When another list offers the package, the row is YOUR_CALL and the note
                    // prefers TRADE_OFFS over the generic warning; otherwise the row is LOCKED
                    // with the tested-list note.
                    val trade = entriesByPkg[pkg]?.let {
                        TRADE_OFFS[pkg] ?: "Other TVs turn it off; only do it if you don't use it."
                    } ?: "This TV's tested list keeps it on."
                    row(if (entriesByPkg[pkg] != null) Tier.YOUR_CALL else Tier.LOCKED,
                        if (entriesByPkg[pkg] != null) "This TV's list keeps it on. $trade" else trade)
                }
                // Other TVs' lists mark it not offered, and none offers it.
                pkg in notOfferedPkgs && pkg !in entriesByPkg ->
                    row(Tier.LOCKED, "Other TVs' lists say to leave it alone.")
                pkg in entriesByPkg -> row(Tier.OTHER_TVS,
                    when {
                        // The count is the number of offered entries for the package across all
                        // lists, so three lists offering it gives "Turned off on 3 others."
                        pkg in keepElsewhere -> "Some TVs need this. Turned off on ${entriesByPkg.getValue(pkg).size} others."
                        note.isNotBlank() -> note
                        else -> "Turned off on ${entriesByPkg.getValue(pkg).size} other TVs."
                    })
                else -> row(Tier.UNLISTED,
                    "Not on any tested list. Look it up before you turn it off.")
            }
        }
        // Tier declaration order sets the section order, and ties sort by label without regard to
        // case.
        return rows.sortedWith(compareBy({ it.tier.ordinal }, { it.label.lowercase() }))
    }
}
