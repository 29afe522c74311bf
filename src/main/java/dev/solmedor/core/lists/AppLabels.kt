/*
 * Resolves a display label and an optional icon slug for an Android package id, with the curated
 * EXACT table checked first. iconSlug falls back to the first matching PREFIX_ICON entry, while
 * label falls back to text cut from a caller-supplied note and then to tokens of the package id.
 * ALL_SLUGS gathers the slugs from both tables into one set, and initials derives a short fallback
 * from any label. Everything is held in immutable tables inside a singleton, so calls need no
 * setup and can come in any order.
 */
package dev.solmedor.core.lists

/**
 * Human-readable labels + simple-icons slugs for Android packages — so the
 * list reads "TCL TV service", not "com.tcl.tv".
 *
 * Unknown packages fall back to a label parsed out of the removal-note text,
 * then a humanized form of the package's last tokens.
 */
object AppLabels {

    /**
     * Pairs a display label with an optional slug; a null icon does not end the icon lookup,
     * because iconSlug then tries the prefix list, so "com.google.android.gms" still gets "google"
     * while "com.disney.disneyplus" matches no prefix and gets null.
     */
    private data class Known(val label: String, val icon: String?)

    /**
     * Keys are compared against the whole package id, case-sensitively, so "com.tcl.tv" does not
     * cover "com.tcl.tvinput"; a hit here overrides every fallback in label, and if a key were
     * written twice mapOf would keep the later entry.
     */
    private val EXACT: Map<String, Known> = mapOf(
        // ── Google platform ──
        "com.android.vending" to Known("Google Play Store", null),
        "com.google.android.gms" to Known("Google Play services", null),
        "com.google.android.gsf" to Known("Google Services Framework", null),
        "com.google.android.webview" to Known("Android System WebView", null),
        "com.google.android.tts" to Known("Google Text-to-speech", null),
        "com.google.android.inputmethod.latin" to Known("Gboard keyboard", null),
        "com.google.android.tv.assistant" to Known("Google Assistant (TV)", null),
        "com.google.android.tv.remote.service" to Known("Remote control service", null),
        "com.google.android.partnersetup" to Known("Google partner setup", null),
        "com.google.android.onetimeinitializer" to Known("One-time setup", null),
        "com.google.android.syncadapters.calendar" to Known("Calendar sync", null),
        "com.google.android.apps.nbu.smartconnect.tv" to Known("Google TV phone connect", null),
        "com.google.android.packageinstaller" to Known("Package installer", null),
        "com.google.android.permissioncontroller" to Known("Permission controller", null),
        "com.google.android.ext.services" to Known("Android services", null),
        "com.google.android.sss.authbridge" to Known("Sign-in bridge", null),
        "com.google.android.tv.frameworkpackagestubs" to Known("Framework stubs", null),
        "android.autoinstalls.config.google.gtvpai" to Known("Partner app auto-installs", null),
        // ── AOSP Android ──
        "com.android.tv.settings" to Known("TV Settings", null),
        "com.android.systemui" to Known("System UI", null),
        "com.android.bluetooth" to Known("Bluetooth", null),
        "com.android.printspooler" to Known("Print services", null),
        "com.android.providers.tv" to Known("TV channels storage", null),
        "com.android.providers.media.module" to Known("Media storage", null),
        "com.android.providers.calendar" to Known("Calendar storage", null),
        "com.android.providers.contacts" to Known("Contacts storage", null),
        "com.android.dreams.basic" to Known("Basic screensaver", null),
        "com.android.htmlviewer" to Known("HTML viewer", null),
        "com.android.captiveportallogin" to Known("Wi-Fi sign-in pages", null),
        "com.android.backupconfirm" to Known("Backup confirmation", null),
        "com.android.sharedstoragebackup" to Known("Shared storage backup", null),
        "com.android.wallpaperbackup" to Known("Wallpaper backup", null),
        "com.android.localtransport" to Known("Local backup transport", null),
        "com.android.cts.ctsshim" to Known("Test shim (CTS)", null),
        "com.android.cts.priv.ctsshim" to Known("Test shim (CTS)", null),
        "com.android.hotspot2.osulogin" to Known("Hotspot 2.0 sign-in", null),
        "com.android.pacprocessor" to Known("Proxy auto-config", null),
        "com.android.proxyhandler" to Known("Proxy handler", null),
        "com.android.statementservice" to Known("App link verifier", null),
        "com.android.vpndialogs" to Known("VPN dialogs", null),
        "com.android.companiondevicemanager" to Known("Companion device manager", null),
        "com.android.soundpicker" to Known("Sound picker", null),
        "com.android.se" to Known("Secure element", null),
        "com.android.settings.intelligence" to Known("Settings search", null),
        // ── vendor platforms ──
        "com.dolby.android.audio.service" to Known("Dolby audio", null),
        "com.tcl.guard" to Known("TGuard (device-use tracking)", null),
        "com.tcl.ttvs" to Known("TCL analytics and updater", null),
        "com.tcl.usercenter" to Known("TCL account", null),
        "com.tcl.esticker" to Known("TCL retail sticker", null),
        "com.tcl.messagebox" to Known("TCL messages and promos", null),
        "com.tcl.partnercustomizer" to Known("TCL home rows", null),
        "com.tcl.useragreement" to Known("TCL user agreement", null),
        "com.tcl.waterfall.overseas" to Known("TCL content waterfall", null),
        "com.tcl.hotelmenu" to Known("TCL hotel mode", null),
        "com.tcl.dashboard" to Known("TCL home panel", null),
        "com.tcl.android.webview" to Known("TCL web view", null),
        "com.tcl.t_solo" to Known("T-Solo (Bluetooth listening)", null),
        "com.tcl.ui_mediaCenter" to Known("TCL media player", null),
        "com.tcl.smartalexa" to Known("TCL Alexa", null),
        "com.tcl.copydatatotv" to Known("TCL copy-data-to-TV", null),
        "com.tcl.common.shortcutmenu" to Known("TCL shortcut menu", null),
        "com.tcl.tv" to Known("TCL TV service", null),
        "com.tcl.settings" to Known("TCL settings", null),
        "com.tcl.system.server" to Known("TCL system server", null),
        "com.tcl.tvinput" to Known("TCL TV input", null),
        "com.tcl.inputmethod.international" to Known("TCL keyboard", null),
        "com.tcl.autopair" to Known("TCL remote pairing", null),
        "com.tcl.factory.view" to Known("TCL factory menu", null),
        "com.tcl.initsetup" to Known("TCL first setup", null),
        "com.tcl.keyhelp" to Known("TCL remote key helper", null),
        "com.tcl.micmanager" to Known("TCL mic manager", null),
        "com.tcl.providers.config" to Known("TCL config storage", null),
        "com.tcl.suspension" to Known("TCL floating button", null),
        "com.tcl.tcl_bt_rcu_service" to Known("TCL Bluetooth remote", null),
        "com.tcl.channelplus" to Known("TCL Live channels", null),
        // ── big streaming apps ──
        "com.netflix.ninja" to Known("Netflix", "netflix"),
        "com.google.android.youtube.tv" to Known("YouTube", "youtube"),
        "com.google.android.youtube.tvmusic" to Known("YouTube Music", "youtubemusic"),
        "com.google.android.youtube.tvkids" to Known("YouTube Kids", "youtubekids"),
        "com.amazon.amazonvideo.livingroom" to Known("Prime Video", "primevideo"),
        "com.disney.disneyplus" to Known("Disney+", null),
        "com.hulu.livingroomplus" to Known("Hulu", "hulu"),
        "com.wbd.stream" to Known("Max", "hbomax"),
        "in.startv.hotstar" to Known("JioHotstar", "hotstar"),
        "com.spotify.tv.android" to Known("Spotify", "spotify"),
        "tv.twitch.android.app" to Known("Twitch", "twitch"),
        "tv.twitch.android.viewer" to Known("Twitch", "twitch"),
        "com.plexapp.android" to Known("Plex", "plex"),
        "com.peacocktv.peacockandroid" to Known("Peacock", null),
        "com.cbs.ott" to Known("Paramount+", "paramountplus"),
        "com.tubitv" to Known("Tubi", null),
        "tv.pluto.android" to Known("Pluto TV", null),
        "com.crunchyroll.crunchyroid" to Known("Crunchyroll", "crunchyroll"),
        "com.dazn" to Known("DAZN", "dazn"),
        "com.apple.atve.androidtv.appletv" to Known("Apple TV", "appletv"),
        "com.google.android.videos" to Known("Google TV store", "googletv"),
        "com.google.android.play.games" to Known("Play Games", "googleplay"),
        "com.google.android.katniss" to Known("Google Assistant", "googleassistant"),
        "com.google.android.apps.mediashell" to Known("Chromecast built-in", "googlecast"),
        "com.google.android.feedback" to Known("Google Feedback", "google"),
        "com.google.android.marvin.talkback" to Known("TalkBack", "google"),
        "com.google.android.apps.tv.dreamx" to Known("Ambient mode", "google"),
        "com.google.android.tvrecommendations" to Known("Google recommendations", "google"),
        "com.google.android.backdrop" to Known("Backdrop screensaver", "google"),
        "com.amazon.alexa.tv" to Known("Alexa", "amazonalexa"),
        "com.facebook.katana" to Known("Facebook", "facebook"),
        "com.facebook.appmanager" to Known("Facebook App Manager", "facebook"),
        "com.facebook.system" to Known("Facebook services", "facebook"),
        "com.samba.tv" to Known("Samba TV", null),
        // ── launchers / setup ──
        "com.google.android.apps.tv.launcherx" to Known("Google TV home screen", "googletv"),
        "com.google.android.tvlauncher" to Known("Android TV home screen", "android"),
        "com.google.android.leanbacklauncher" to Known("Android TV home screen", "android"),
        "com.google.android.tungsten.setupwraith" to Known("Google TV setup", "google"),
    )

    /** Prefix → simple-icons slug, first match wins. */
    private val PREFIX_ICON: List<Pair<String, String>> = listOf(
        "com.google." to "google", "com.android." to "android", "com.tcl." to "tcl",
        "com.sony." to "sony", "com.xiaomi." to "xiaomi", "com.mitv." to "xiaomi",
        "com.miui." to "xiaomi", "com.amazon." to "amazon", "com.nvidia." to "nvidia",
        "com.philips." to "philips", "org.droidtv." to "philips", "com.hisense." to "hisense",
        "com.mediatek." to "mediatek", "com.realtek." to "realtek", "com.oneplus." to "oneplus",
        "com.netflix." to "netflix", "com.spotify." to "spotify", "com.samsung." to "samsung",
        "com.huawei." to "huawei",
    )

    /** Every icon slug named in the tables above. */
    val ALL_SLUGS: Set<String> =
        (EXACT.values.mapNotNull { it.icon } + PREFIX_ICON.map { it.second }).toSet()

    /** Package tokens too generic to build a label from. */
    private val GENERIC = setOf(
        "com", "org", "net", "tv", "android", "app", "google",
        "apps", "service", "services",
    )

    /**
     * Reports only membership in the exact table, so a package that label names from a note or
     * from its tokens still returns false here.
     */
    fun known(pkg: String): Boolean = EXACT.containsKey(pkg)

    /** The bundled-icon slug for a package, or null when we have none. */
    fun iconSlug(pkg: String): String? {
        // Returns early only when the exact entry carries a non-null slug; exact entries with a
        // null icon and unlisted packages both continue to the prefix search.
        EXACT[pkg]?.icon?.let { return it }
        // Prefixes end with a dot, so "com.sony.dtv.player" maps to "sony" while an id such as
        // "com.sonyx.app" does not; list order decides between overlapping prefixes, and a package
        // that matches none gets null.
        return PREFIX_ICON.firstOrNull { pkg.startsWith(it.first) }?.second
    }

    /**
     * Best human label. Order: curated exact → the removal-note text → a
     * humanized form of the package's last tokens → the package id itself.
     */
    fun label(pkg: String, note: String = ""): String {
        // A curated label is returned as is, and the note is ignored even when it is non-empty.
        EXACT[pkg]?.let { return it.label }
        // The anchor is the note text before the first comma, semicolon, open parenthesis, spaced
        // " - " or spaced " -- ", so "Dolby audio, safe to remove" gives "Dolby audio" while the
        // unspaced hyphen in "Wi-Fi" does not cut; split always yields at least one element, so
        // first() cannot fail, and an empty note gives an empty anchor.
        val anchor = note.split(Regex("[,;(]| - | -- "))
            .first().trim()
        // The anchor is used only when it is 3 to 40 characters long after trimming and does not
        // mention "re-enable" in any case; an empty or blank note fails the length test and falls
        // through to the token fallback.
        if (anchor.length in 3..40 && !anchor.contains("re-enable", ignoreCase = true)) {
            // Only the first character is uppercased and the rest is kept as written, so an anchor
            // of "tcl remote" becomes "Tcl remote".
            return anchor.replaceFirstChar { it.uppercase() }
        }
        // Last resort: the two most specific non-generic tokens of the package.
        val tokens = pkg.split('.').filterNot { it in GENERIC }
        // GENERIC tokens are dropped by exact, case-sensitive comparison before the last two
        // tokens are kept, and underscores become spaces; for "com.acme.smart_tv.app", dropping
        // "com" and "app" leaves ["acme", "smart_tv"], which gives "acme smart tv".
        val parsed = tokens.takeLast(2).joinToString(" ") { it.replace('_', ' ') }
        // Continuing that example, the result is "Acme smart tv", because only the leading
        // character changes.
        val nice = parsed.replaceFirstChar { it.uppercase() }
        // When every token is generic, for example "com.google.android.tv", the token list is
        // empty and the joined string is "", so the raw package id is returned instead of an empty
        // label.
        return nice.ifBlank { pkg }
    }

    /** First letters of up to two words, or "?" when there are none. */
    fun initials(label: String): String =
        label.split(Regex("[^\\p{L}\\p{N}+]+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { it.first().uppercase() }
            .ifEmpty { "?" }
}
