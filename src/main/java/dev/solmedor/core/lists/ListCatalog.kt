package dev.solmedor.core.lists

/**
 * The bundled lists, parsed from their texts by id (file name without ".txt"), in id order.
 *
 * The text: `# ` lines before the first section are the header, the first being the title;
 * `## name` starts a section; `pkg  # note` is an entry; `# pkg  # note` is an optional entry;
 * the packages of a section named "Keep…" are kept. Other comments are ignored.
 */
class ListCatalog(texts: Map<String, String>) {
    val lists: List<DebloatList> = texts.toSortedMap().map { (id, text) -> parse(id, text) }

    private fun parse(id: String, text: String): DebloatList {
        val header = mutableListOf<String>()
        val entries = mutableListOf<ListEntry>()
        val optional = mutableListOf<ListEntry>()
        val keep = mutableSetOf<String>()
        var section: String? = null
        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("##")) {
                section = line.removePrefix("##").trim()
                continue
            }
            val commented = line.startsWith("#")
            if (commented && section == null) {
                header += line.removePrefix("#").trim()
                continue
            }
            val body = if (commented) line.removePrefix("#").trim() else line
            val pkg = body.substringBefore(' ').substringBefore('#')
            // A comment counts as a package only when its first word is a dotted package name.
            if (!PackageName.isValid(pkg) || (commented && '.' !in pkg)) continue
            val note = body.removePrefix(pkg).trim().trimStart('#', '-', ':').trim()
            when {
                section.orEmpty().startsWith("keep", ignoreCase = true) -> { if (!commented) keep += pkg }
                commented -> optional += ListEntry(pkg, note, section.orEmpty())
                else -> entries += ListEntry(pkg, note, section.orEmpty())
            }
        }
        return DebloatList(id, header.firstOrNull() ?: id, header, entries, optional, keep)
    }
}
