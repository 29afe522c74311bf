package dev.solmedor.core.lists

/**
 * Deterministic ranking of lists against this TV, always by the list's title
 * and slug: the TV's device or product name as a token (100); the compacted
 * marketing model found in the title or slug (95); a matching brand or
 * manufacturer, with an Android release match in the title or second header
 * line (60) or without one (40).
 */
object ModelMatcher {

    /**
     * Lists with these ids are dropped before scoring, so they are never reported.
     */
    val NOT_FOR_SOLMEDOR = setOf("tivo-stream-4k")

    /** Minimum score for a list to be reported. */
    private const val SIMILAR = 20

    /** Score at which a match counts as exact */
    const val EXACT = 90

    /**
     * Lists scoring under SIMILAR are dropped. Ties fall to installed overlap, then coverage, then
     * title, so equal inputs always give the same order.
     */
    fun match(
        tv: TvInfo,
        lists: List<DebloatList>,
        limit: Int = 3,
        installed: Set<String> = emptySet(),
    ): List<ListMatch> =
        lists.filterNot { it.id in NOT_FOR_SOLMEDOR }
            .map { ListMatch(it, score(tv, it), it.entries.count { entry -> entry.pkg in installed }) }
            .filter { it.score >= SIMILAR }
            .sortedWith(
                compareByDescending<ListMatch> { it.score }
                    .thenByDescending { it.overlap }
                    .thenByDescending { it.coverage }
                    .thenBy { it.list.title },
            )
            .take(limit)

    internal fun score(tv: TvInfo, list: DebloatList): Int {
        // Slug hyphens become spaces, so "tcl-c735-tv" gives tokens tcl, c735. Tokens shorter than
        // 3 chars are dropped.
        val tokens = tokens(list.title) + tokens(list.id.replace('-', ' '))
        // Lets a model such as "c735" match a title written "C 735", which would split into
        // separate tokens.
        val compactIdentity = compact(list.title + " " + list.id)

        // Exact hardware identity is the strongest signal.
        val exactHardware = listOf(tv.device, tv.product)
            .map { it.lowercase() }
            .filter { it.length >= 3 }
            .any { it in tokens }
        // A device or product under 3 chars can never match, because tokens drop such words.
        var best = if (exactHardware) 100 else 0
        // The slug prefix lets a 2-letter brand like "lg" match "lg-..." even though tokens drop
        // it.
        val brandMatches = listOf(tv.brand, tv.manufacturer)
            .map { it.lowercase() }
            .filter { it.length >= 2 }
            .any { it in tokens || list.id.startsWith("$it-") }

        Regex("[^a-z0-9]").replace(tv.model.lowercase(), "").let { model ->
            // A model without digits carries little information on its own,
            // so only trust it once the brand has agreed.
            if (model.length >= 4 && model !in GENERIC_MODELS &&
                (brandMatches || model.any(Char::isDigit))
            ) {
                // A substring check, so the model may sit inside a longer run. 95 stays below a
                // hardware match.
                if (model in tokens || model in compactIdentity) best = maxOf(best, 95)
            }
        }

        // With a brand match, a list naming the TV's Android major release
        // ranks above one that does not.
        if (brandMatches) {
            // Release "11" or "9.0" gives "11" or "9". An empty release skips the release check.
            val major = tv.release.substringBefore('.')
            val releaseMatch = major.isNotEmpty() && Regex(
                """\b(android|google) tv $major\b|\bandroid $major\b""",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(list.title + " " + list.header.getOrNull(1).orEmpty())
            // maxOf keeps a hardware or model score from being lowered by the brand score.
            return maxOf(best, if (releaseMatch) 60 else 40)
        }
        return best
    }

    /**
     * Underscore is kept inside tokens, unlike compact, which strips it.
     */
    private fun tokens(value: String): Set<String> =
        value.lowercase().split(Regex("[^a-z0-9_]+")).filter { it.length >= 3 }.toSet()

    private fun compact(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9]"), "")

    /** Model names too generic to identify a TV. */
    private val GENERIC_MODELS = setOf(
        "tv", "smarttv", "smarttvpro", "androidtv", "googletv",
        "ledtv", "uhdtv", "hdtv", "4ktv", "atv", "tvbox", "box",
    )
}
