package dev.solmedor.core.ops

/** Builds the shell line that types text into the focused field on the TV. */
object TextInput {

    // Longest text sent in one command.
    private const val MAX_CHARS = 200

    // Printable ASCII only.
    private fun typable(c: Char): Boolean = c in ' '..'\u007e'

    /** True when [text] holds any character that cannot be typed. */
    fun unsupported(text: String): Boolean = text.any { !typable(it) }

    /**
     * The `input text` shell line that types [text], or null when nothing
     * typable is left. Untypable characters are dropped and the text is capped
     * at [MAX_CHARS]. The argument is a single-quoted word: spaces become "%s",
     * '%' is escaped and single quotes are closed, escaped and reopened.
     */
    fun command(text: String): String? {
        // Untypable characters are filtered before the cap, so all 200 slots hold typable text.
        // The cap counts characters before escaping, so the line can be longer.
        val clean = text.filter(::typable).take(MAX_CHARS)
        if (clean.isEmpty()) return null
        val sb = StringBuilder()
        for (c in clean) when (c) {
            ' ' -> sb.append("%s")
            '\'' -> sb.append("'\\''")
            '%' -> sb.append("\\%")
            else -> sb.append(c)
        }
        return "input text '$sb'"
    }
}
