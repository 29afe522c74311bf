package dev.solmedor.core.lists

/**
 * Packages that must never be offered for removal, whatever a list says.
 */
object Protected {

    /** Matched exactly, case-sensitively. */
    val EXACT: Set<String> = setOf(
        // Core framework and identity
        "android", "com.android.vending", "com.google.android.gms", "com.google.android.gsf",
        "com.google.android.gsf.login",
        // SystemUI and setup
        "com.android.systemui", "com.android.settings", "com.android.tv.settings",
        "com.android.providers.settings", "com.android.providers.tv", "com.android.providers.media",
        "com.android.providers.downloads", "com.android.externalstorage", "com.android.packageinstaller",
        "com.google.android.packageinstaller", "com.android.permissioncontroller",
        "com.google.android.permissioncontroller", "com.android.shell", "com.android.bluetooth",
        "com.android.bluetoothmidiservice", "com.android.inputdevices", "com.android.webview",
        "com.google.android.webview",
        // Location, network, provisioning, certificates
        "com.android.location.fused", "com.google.android.ext.services", "com.android.networkstack",
        "com.google.android.networkstack", "com.android.wifi.resources", "com.android.provision",
        "com.android.keychain", "com.android.certinstaller",
        // Shared modules and telephony
        "com.android.ext.services", "com.android.ext.shared",
        "com.google.android.ext.shared", "com.android.modulemetadata",
        "com.google.android.modulemetadata", "com.android.phone",
    ) + HomeApp.entries.map { it.pkg }

    /** Remote, voice and microphone services. */
    val REMOTE_ESSENTIALS: Set<String> = setOf(
        "com.google.android.katniss",
        "com.google.android.tv.assistant",
        "com.google.android.tv.remote.service",
        "com.tcl.keyhelp",    // TCL
        "com.tcl.micmanager", // TCL
    )

    /** Substrings of packages needed for TV inputs, remote or keyboard. */
    private val PATTERNS = listOf(
        "tvinput", "tv.input", "tvcenter", "hdmi", "tuner", "tvsystem", "tv.framework", "tvserver",
        "inputmethod", ".ime", "leanback.ime", "keyboard",
        "bluetooth", "bt_rcu", "btrcu", "rcuservice", "autopair", "remotepair",
        "networkstack", "permissioncontroller", "packageinstaller",
    )

    // Content providers under com.android.providers. that isCore leaves unprotected.
    private val SPARE_PROVIDERS = setOf("calendar", "contacts", "userdictionary", "blockednumber")

    /**
     * Overlay modules and the com.android.providers.* content providers,
     * except those in [SPARE_PROVIDERS].
     */
    private fun isCore(pkg: String): Boolean =
        pkg.startsWith("com.google.android.overlay.modules") ||
            (pkg.startsWith("com.android.providers.") &&
                pkg.removePrefix("com.android.providers.").substringBefore('.') !in SPARE_PROVIDERS)

    /**
     * Why [pkg] must not be removed, or null if nothing stops it.  [live] holds
     * packages the TV is using right now; [listKeep] holds packages the matched
     * list says to keep.
     */
    fun reason(
        pkg: String,
        live: Set<String> = emptySet(),
        listKeep: Set<String> = emptySet(),
    ): String? {
        // Only the PATTERNS check ignores case. EXACT, live and listKeep compare pkg exactly.
        val lower = pkg.lowercase()
        // Check order picks the reason shown: Android, then live use, then list keep, then
        // patterns. isCore protects "com.android.providers.tv" but not
        // "com.android.providers.contacts".
        if (pkg in EXACT || isCore(pkg)) {
            return "needed by Android"
        }
        // Live use outranks the list, so an in-use package stays protected even if no list keeps
        // it.
        if (pkg in live) {
            return "in use by your TV right now"
        }
        if (pkg in listKeep) {
            return "the list for this TV says to keep it"
        }
        // Matches anywhere in the name, so any package containing "keyboard" or "bluetooth",
        // vendor apps included, is protected.
        return PATTERNS.firstOrNull { it in lower }?.let {
            "needed for TV inputs, remote or keyboard"
        }
    }

    /**
     * With empty live and listKeep, only the built-in rules apply.
     */
    fun isProtected(
        pkg: String,
        live: Set<String> = emptySet(),
        listKeep: Set<String> = emptySet(),
    ): Boolean = reason(pkg, live, listKeep) != null
}
