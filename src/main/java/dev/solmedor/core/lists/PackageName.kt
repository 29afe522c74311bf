package dev.solmedor.core.lists

/** The one rule for an Android package name before it is put into a shell command. */
object PackageName {
    private val VALID = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)*$")

    fun isValid(pkg: String): Boolean = pkg.length <= 255 && VALID.matches(pkg)

    /** [pkg] unchanged, or IllegalArgumentException when it is not a package name. */
    fun require(pkg: String): String {
        require(isValid(pkg)) { "not a package name: ${pkg.take(80)}" }
        return pkg
    }
}
