package dev.solmedor.core.ops

/** Builds `settings get|put|delete` commands; every part must be one plain shell word. */
object Settings {
    private val NAMESPACES = setOf("global", "secure", "system")

    // No spaces, quotes or shell metacharacters, and no leading '-' an option parser could take.
    private val WORD = Regex("^[A-Za-z0-9_][A-Za-z0-9_.:/,-]*$")

    fun get(ns: String, key: String) = "settings get ${ns(ns)} ${word(key)}"

    fun put(ns: String, key: String, value: String) = "settings put ${ns(ns)} ${word(key)} ${word(value)}"

    fun delete(ns: String, key: String) = "settings delete ${ns(ns)} ${word(key)}"

    private fun ns(ns: String): String {
        require(ns in NAMESPACES) { "not a settings namespace: ${ns.take(40)}" }
        return ns
    }

    private fun word(s: String): String {
        require(s.length <= 255 && WORD.matches(s)) { "not a plain settings value: ${s.take(40)}" }
        return s
    }
}
