package dev.solmedor.core.ops

/**
 * Filename rules for local copies: a cleaned name keeps only safe characters,
 * has a bounded length, and keeps its extension.
 */
object SafeName {
    private const val MAX_LEN = 100

    // Longest run after the last dot that still counts as an extension.
    private const val MAX_EXT = 10

    private fun allowed(c: Char): Boolean = c.isLetterOrDigit() || c in " .-_()"

    /**
     * The index of the dot starting the name's extension, or -1 when the name
     * has none: the dot is at the front (a dotfile), nothing follows it, or
     * more than [MAX_EXT] characters follow it.
     */
    private fun extDot(name: String): Int {
        val dot = name.lastIndexOf('.')
        // Needs dot > 0, so a leading dot such as ".bashrc" has no extension. "a.tar" gives 1, and
        // "a." gives -1.
        return if (dot > 0) { if (name.length - dot - 1 in 1..MAX_EXT) dot else -1 } else -1
    }

    /**
     * A copy-safe version of [name]. Replaces every character outside a small
     * safe set with `_`, collapses runs of `_`, trims spaces and dots from the
     * ends, caps the length while keeping the extension, and falls back to
     * "file" when nothing is left.
     */
    fun clean(name: String): String {
        val replaced = name.map { if (allowed(it)) it else '_' }.joinToString("")
        // Collapse runs of underscores so "foo***bar" doesn't become noise.
        var s = replaced
        // One replace pass leaves "__" behind for runs of 3 or more ("____" becomes "__"), so
        // repeat until none remain.
        while (s.contains("__")) s = s.replace("__", "_")
        s = s.trim(' ', '.')

        if (s.length > MAX_LEN) {
            val dot = extDot(s)
            s = if (dot < 0) {
                // The cut may end on a space or dot, so trim again.
                s.take(MAX_LEN).trim(' ', '.')
            } else {
                val ext = s.substring(dot)
                val base = s.substring(0, dot)
                // The extension is kept whole: ".mkv" leaves 96 characters of base. Trimming can
                // only shorten it, so the result stays within MAX_LEN.
                base.take(MAX_LEN - ext.length).trim(' ', '.') + ext
            }
        }

        // Reached when the input was empty or only dots and spaces.
        if (s.isEmpty()) s = "file"
        return s
    }

    /**
     * [clean], but guaranteed not to equal any entry of [taken] by appending
     * " (2)", " (3)", ... before the extension.
     */
    fun unique(clean: String, taken: Set<String>): String {
        if (clean !in taken) return clean
        val dot = extDot(clean)
        val base = if (dot < 0) clean else clean.substring(0, dot)
        val ext = if (dot < 0) "" else clean.substring(dot)
        var n = 2
        while (true) {
            // "clip.mp4" becomes "clip (2).mp4". The result is neither cleaned again nor
            // length-capped.
            val candidate = "$base ($n)$ext"
            if (candidate !in taken) return candidate
            n++
        }
    }
}
