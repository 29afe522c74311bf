package dev.solmedor.core.ops

/** Parsing for the remote screen. Pure and tested. */
object RemoteParse {

    // "pkg/.Activity" or "pkg/pkg.Activity"; skips the banner noise lines.
    private val COMPONENT = Regex("""^\s*([a-zA-Z][\w]*(?:\.[\w]+)+)/([\w.$]+)\s*$""")

    /** `--brief` output to a deduped app list, in the order the box lists them. */
    fun apps(out: String): List<TvApp> = out.lineSequence()
        .mapNotNull { COMPONENT.find(it) }
        .map { m ->
            val pkg = m.groupValues[1]
            // The class stays as printed, so "com.a/.Main" keeps its leading dot; distinctBy keeps
            // only each package's first line.
            val cls = m.groupValues[2]
            TvApp(pkg, "$pkg/$cls")
        }
        .distinctBy { it.pkg }
        .toList()
}
