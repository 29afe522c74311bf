package dev.solmedor.core.ops

import dev.solmedor.core.lists.PackageName

object Commands {
    const val DF_DATA = "df /data"
    const val DISKSTATS = "dumpsys diskstats"
    const val DF_SDCARD = "df /sdcard"
    const val MEMINFO = "cat /proc/meminfo"
    const val MEMINFO_PROCS = "dumpsys meminfo"
    const val FOCUSED_APP = "dumpsys activity activities | grep mFocusedApp | head -1"
    const val GETPROP = "getprop"
    const val REBOOT = "reboot"
    const val KEY_HOME = "input keyevent KEYCODE_HOME"
    const val OPEN_SETTINGS = "am start -a android.settings.SETTINGS"
    const val A11Y_SERVICES = "settings get secure enabled_accessibility_services"
    const val DEFAULT_IME = "settings get secure default_input_method"
    const val ENABLED_IMES = "settings get secure enabled_input_methods"
    const val WIFI_OWNERS = "dumpsys wifi | grep -o 'cname=[^ ]*'"

    /** Temporary location of the home APK pushed for installation. */
    const val APK_TMP = "/data/local/tmp/solmedor-home.apk"
    const val INSTALL_TMP = "pm install -r /data/local/tmp/solmedor-home.apk"
    const val REMOVE_TMP = "rm -f /data/local/tmp/solmedor-home.apk"

    /** Folder on shared storage that files are sent to; created if missing before listing. */
    const val SEND_DIR = "/sdcard/Download/SolmeDor"
    /**
     * The `;` before `echo ok` prints the marker even when mkdir or ls fails, so the output always
     * ends in `ok` and an empty folder gives only that line.
     */
    const val LIST_SEND_DIR = "mkdir -p /sdcard/Download/SolmeDor && ls -1 /sdcard/Download/SolmeDor; echo ok"

    /**
     * Asks pm to free 999G, more than the device holds, so it clears every cache it can; `trimmed`
     * marks that the command returned.
     */
    const val TRIM_CACHES = "pm trim-caches 999G; echo trimmed"
    /** Marker file written once a background cache trim has finished. */
    const val TRIM_DONE_FILE = "/data/local/tmp/solmedor/trim.done"
    /** Starts the cache trim detached from the shell and writes [TRIM_DONE_FILE] when it is done. */
    const val TRIM_CACHES_BACKGROUND = "mkdir -p /data/local/tmp/solmedor && rm -f /data/local/tmp/solmedor/trim.done && (nohup sh -c 'pm trim-caches 999G >/dev/null 2>&1; echo done > /data/local/tmp/solmedor/trim.done' >/dev/null 2>&1 &); echo started"
    /** Prints `done` once the background trim has finished, `running` otherwise. */
    const val TRIM_STATUS = "if [ -e /data/local/tmp/solmedor/trim.done ]; then echo done; else echo running; fi"

    /** Whether the device has been provisioned. */
    const val PROVISIONED = "settings get global device_provisioned"

    /** Whether the user has finished the setup wizard. */
    const val SETUP_COMPLETE = "settings get secure user_setup_complete"
    /**
     * `--brief` prints only component names, one per receiver, not the full filter dump.
     */
    const val BOOT_RECEIVERS = "cmd package query-receivers --brief -a android.intent.action.BOOT_COMPLETED"
    /** TV input services, read only. */
    const val TV_INPUTS = "dumpsys tv_input"

    // Package enumeration: all packages, disabled ones and user-installed ones.
    const val LIST_PACKAGES = "pm list packages"
    const val LIST_DISABLED = "pm list packages -d"
    const val LIST_USER_APPS = "pm list packages -3"

    /**
     * Kept private because only RESOLVE_HOME builds on it; QUERY_HOME spells the same intent out.
     */
    private const val HOME_ARGS = "-a android.intent.action.MAIN -c android.intent.category.HOME"

    // The home/launcher activities (ACTION_MAIN + CATEGORY_HOME). --brief prints only the `package/Activity` component path.
    const val QUERY_HOME = "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.HOME"
    /**
     * With no package argument this resolves the current default home; restartLook reads the last
     * line of the same query to see who owns it.
     */
    const val RESOLVE_HOME = "cmd package resolve-activity --brief $HOME_ARGS"

    /** Home entries written as enabled into the launcher config by [dockConfig]. */
    val EDITABLE_HOME = listOf("tile_menu", "app_library", "launcher_settings_button")

    /**
     * Allow-list for settingsList, because the namespace goes straight into a shell command.
     */
    private val NAMESPACES = setOf("global", "secure", "system")

    /** Lists one settings namespace; only `global`, `secure` and `system` are accepted. */
    fun settingsList(namespace: String): String {
        // Any other value throws IllegalArgumentException before a command string is built.
        require(namespace in NAMESPACES)
        return "settings list $namespace"
    }

    /**
     * Disables for user 0 only; enable() undoes it. Every package name is checked by
     * PackageName.require before it reaches the shell.
     */
    fun disable(pkg: String) = "pm disable-user --user 0 ${PackageName.require(pkg)}"
    fun enable(pkg: String) = "pm enable ${PackageName.require(pkg)}"
    /** Full uninstall of [pkg]. */
    fun uninstall(pkg: String) = "pm uninstall ${PackageName.require(pkg)}"
    /** Remove for user 0 only, keeping the data (`-k`), so `install-existing` can restore it. */
    fun removeForUser(pkg: String) = "pm uninstall -k --user 0 ${PackageName.require(pkg)}"
    /** Re-install an existing package for the current user — the restore half of removeForUser. */
    fun installExisting(pkg: String) = "cmd package install-existing ${PackageName.require(pkg)}"
    /** Per-package flags (pkgFlags=[ ... ]) in one round-trip, each preceded by an `@pkg` marker line. */
    fun flags(pkgs: Collection<String>): String {
        // Every name is checked before any is interpolated, so one bad name rejects the whole
        // batch.
        pkgs.forEach { PackageName.require(it) }
        // `\$p` is escaped so the shell expands it, not Kotlin. The `@pkg` line lets the caller
        // split the output per package, even for one with no pkgFlags line; `-m1` keeps at most
        // one line each.
        return "for p in ${pkgs.joinToString(" ")}; do echo \"@\$p\"; dumpsys package \$p | grep -m1 pkgFlags; done"
    }

    /** Append-once into a mirror file: creates the dir and adds only the packages not already listed (whole-line grep). Shared by both mirrors. */
    private fun appendOnce(file: String, pkgs: Collection<String>): String =
        "mkdir -p /data/local/tmp/solmedor && for p in ${pkgs.joinToString(" ")}; do grep -qxF \$p $file 2>/dev/null || printf '%s\\n' \$p >> $file; done && echo ok"

    /** Append-once DISABLE mirror — see [appendOnce]. */
    fun mirror(pkgs: Collection<String>): String {
        // appendOnce does no checking itself, so names are validated here. `grep -qxF` matches
        // whole lines as fixed strings, so dots are not regex wildcards and `a.b` does not match
        // `a.bc`. A missing file counts as not found, so the first call creates it.
        pkgs.forEach { PackageName.require(it) }
        return appendOnce(MIRROR_FILE, pkgs)
    }

    /** Append-once REMOVE mirror ([REMOVED_FILE], via [appendOnce]). */
    fun mirrorRemoved(pkgs: Collection<String>): String {
        pkgs.forEach { PackageName.require(it) }
        return appendOnce(REMOVED_FILE, pkgs)
    }

    /** Remove a package from the remove mirror; a no-op when the file is missing. */
    fun unmirrorRemoved(pkg: String) =
        "if [ -e $REMOVED_FILE ]; then grep -vxF ${PackageName.require(pkg)} $REMOVED_FILE > $REMOVED_FILE.tmp; mv $REMOVED_FILE.tmp $REMOVED_FILE; fi; echo ok"

    /** Remove a package from the disable mirror; a no-op when the file is missing. */
    fun unmirror(pkg: String) =
        "if [ -e $MIRROR_FILE ]; then grep -vxF ${PackageName.require(pkg)} $MIRROR_FILE > $MIRROR_FILE.tmp; mv $MIRROR_FILE.tmp $MIRROR_FILE; fi; echo ok"

    /** Resolves the home activity of [pkg]. */
    fun resolveHomeOf(pkg: String) = "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME ${PackageName.require(pkg)}"
    /** Grant the HOME role to [pkg] for user 0. */
    fun addHomeRole(pkg: String) = "cmd role add-role-holder --user 0 android.app.role.HOME ${PackageName.require(pkg)}"
    /** Set [component] (`package/.Activity`) as the home activity for user 0. */
    fun setHome(component: String) = "cmd package set-home-activity --user 0 ${component(component)}"
    /** Config directory of [pkg] on shared storage. */
    fun configDir(pkg: String) = "/sdcard/Android/data/${PackageName.require(pkg)}/files"
    /**
     * `ok` is printed only if mkdir succeeded.
     */
    fun makeConfigDir(pkg: String) = "mkdir -p ${configDir(pkg)} && echo ok"
    /** Write the theme revision as a plain decimal into `theme_revision`. */
    fun writeRevision(pkg: String, revision: Long) = "printf '%s' '$revision' > ${configDir(pkg)}/theme_revision && echo ok"

    /**
     * Validate a theme file name before it's interpolated into a shell command (the content URI
     * + file path). Accepts exactly "a safe name" or "wallpapers/<safe name>", where the name
     * starts with [A-Za-z0-9_] (never a leading `-` the shell could read as an option), then
     * [A-Za-z0-9_.-], ≤64 chars. No slashes beyond that single subdir, no spaces, no shell
     * metacharacters.
     */
    private val LOOK_FILE = Regex("^(wallpapers/)?[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}$")

    private fun lookFile(name: String): String {
        // Throws before the name can reach any shell command or path.
        require(LOOK_FILE.matches(name)) { "bad file name" }
        return name
    }

    /** Stage path for a Look file upload; the subdir slash is flattened to `-`. */
    fun lookStage(name: String): String =
        "/data/local/tmp/solmedor-look-${lookFile(name).replace('/', '-')}"

    /** Upload a staged Look file through the theme content provider, falling back to a plain copy if the provider write fails or is unsupported; the stage file is removed afterwards. */
    fun lookPut(pkg: String, name: String): String {
        val dir = configDir(pkg)
        val f = lookFile(name)
        // Example: `wallpapers/bg.jpg` stages at `/data/local/tmp/solmedor-look-wallpapers-bg.jpg`.
        val stage = lookStage(f)
        // The subdir is created only for wallpaper names; top-level files go straight into the
        // config dir.
        val wpDirInit = if (f.startsWith("wallpapers/")) "mkdir -p $dir/wallpapers 2>/dev/null; " else ""
        // The old file is removed first so a stale copy cannot survive a failed write. A zero exit
        // whose output holds `Unsupported operation` still counts as failure and falls through to
        // cp. The stage file is deleted whichever branch ran.
        return "${wpDirInit}rm -f $dir/$f 2>/dev/null; " +
            "{ o=\$(content write --uri content://${PackageName.require(pkg)}.theme/$f < $stage 2>&1) && case \"\$o\" in *'Unsupported operation'*) false ;; esac; } || cp $stage $dir/$f 2>/dev/null; " +
            "rm -f $stage; echo put"
    }

    /** Delete a Look file both from the config dir and through the theme content provider. */
    fun lookDelete(pkg: String, name: String): String {
        val dir = configDir(pkg)
        val f = lookFile(name)
        // Both deletes suppress errors, so `deleted` is printed even when the file was absent.
        return "rm -f $dir/$f 2>/dev/null; " +
            "content delete --uri content://${PackageName.require(pkg)}.theme/$f 2>/dev/null; " +
            "echo deleted"
    }

    /** Delete every wallpaper image from the config dir and through the provider's wallpapers endpoint. */
    fun lookClearWallpapers(pkg: String): String {
        val wpDir = "${configDir(pkg)}/wallpapers"
        // mkdir first guarantees the dir exists; rm -f ignores patterns that match nothing. Only
        // these four image extensions are removed.
        return "mkdir -p $wpDir 2>/dev/null; rm -f $wpDir/*.jpg $wpDir/*.jpeg $wpDir/*.png $wpDir/*.webp 2>/dev/null; " +
            "content delete --uri content://${PackageName.require(pkg)}.theme/wallpapers 2>/dev/null; echo cleared"
    }

    /** Read the Look's config.json. */
    fun lookReadConfig(pkg: String) = "cat ${configDir(pkg)}/config.json 2>/dev/null; echo"

    /**
     * Restart the Look: force-stops the package, then relaunches home if the package owns the home
     * resolution (last line of resolve-activity), otherwise starts its `.MainActivity`.
     * If its accessibility service was enabled, the saved service list is written back, cleared and
     * written back again with pauses in between, so the service is rebound.
     */
    fun restartLook(pkg: String): String {
        // Validated once; `p` is reused in every interpolation below.
        val p = PackageName.require(pkg)
        // The accessibility list is read before force-stop, so the saved value is what gets
        // written back.
        return "a=\$(settings get secure enabled_accessibility_services); " +
            "am force-stop $p; " +
            "case \"\$(cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME | tail -n 1)\" in " +
            "$p/*) am start -a android.intent.action.MAIN -c android.intent.category.HOME >/dev/null ;; " +
            "*) am start -n $p/.MainActivity >/dev/null ;; esac; " +
            "case \"\$a\" in *$p*) sleep 1; settings put secure enabled_accessibility_services \"\$a\"; settings put secure accessibility_enabled 1; sleep 1; settings put secure enabled_accessibility_services ''; settings put secure accessibility_enabled 0; sleep 1; settings put secure enabled_accessibility_services \"\$a\"; settings put secure accessibility_enabled 1 ;; esac; " +
            "echo restarted"
    }

    /**
     * Grant ACCESS_FINE_LOCATION to [pkg]; errors are ignored.
     */
    fun grantLocation(pkg: String) = "pm grant ${PackageName.require(pkg)} android.permission.ACCESS_FINE_LOCATION 2>/dev/null; echo granted"

    /**
     * Launcher config JSON: the dock apps in order plus every [EDITABLE_HOME] entry set to true.
     */
    fun dockConfig(dockApps: List<String>): String {
        // Names are validated before being placed between JSON quotes.
        dockApps.forEach { PackageName.require(it) }
        // Editable home entries are written as JSON booleans.
        val on = EDITABLE_HOME.joinToString(", ") { """"$it": true""" }
        // Example: `["a.b"]` gives `{"dock_apps": ["a.b"], "tile_menu": true, "app_library": true,
        // "launcher_settings_button": true}` plus a newline. An empty list gives `"dock_apps":
        // []`.
        return """{"dock_apps": [${dockApps.joinToString(", ") { "\"$it\"" }}], $on}
"""
    }

    /**
     * Start the launcher activity and wait for it (`-W`). With dock apps, the revision stamp and the
     * comma-joined app list are passed as string extras.
     */
    fun startLauncher(component: String, dockApps: List<String>, stamp: Long): String {
        val base = "am start -W -n ${component(component)}"
        return when {
            // With no dock apps no extras are sent and `stamp` is unused.
            dockApps.isEmpty() -> base
            else -> {
                dockApps.forEach { PackageName.require(it) }
                "$base --es stamp $stamp --es apps ${dockApps.joinToString(",")}"
            }
        }
    }

    /**
     * Open the store listing page for [pkg] via a `market://` deep link.
     */
    fun playStorePage(pkg: String) = "am start -a android.intent.action.VIEW -d market://details?id=${PackageName.require(pkg)}"
    /** pm list packages matches by substring, so callers must confirm an exact `package:` line. */
    fun isInstalled(pkg: String) = "pm list packages ${PackageName.require(pkg)}"

    /**
     * Require [c] to be a well-formed component and return it for the shell: `<package>/<activity>`,
     * with the package checked by [PackageName.isValid] and the activity a class name with an
     * optional leading `.`. A nested class's `$` is escaped, so the shell does not expand it.
     */
    fun component(c: String): String {
        // With no `/`, this is the whole string and `activity` below is empty, so the check fails.
        val pkg = c.substringBefore('/')
        val activity = c.substringAfter('/', "")
        require(
            PackageName.isValid(pkg) &&
                activity.isNotEmpty() &&
                activity.matches(Regex("^\\.?[A-Za-z_][A-Za-z0-9_$.]*$")),
        ) { "not a component: ${c.take(80)}" }
        // Example: `com.x/.Main` and `com.x/com.x.Main$Inner` pass; `com.x` and `com.x/` throw.
        return c.replace("$", "\\$")
    }

    /** The append-only mirror of disabled apps. */
    const val MIRROR_FILE = "/data/local/tmp/solmedor/disabled.txt"
    /** Directory holding the mirror files. */
    const val MIRROR_DIR = "/data/local/tmp/solmedor"
    /** The append-only mirror of removed packages, kept separate from the disable mirror. */
    const val REMOVED_FILE = "/data/local/tmp/solmedor/removed.txt"
    /** Delete the remove mirror; a no-op when absent (rm -f). */
    const val CLEAR_REMOVED = "rm -f $REMOVED_FILE; echo cleared"

    /**
     * Read the disable mirror. The `-e` guard keeps a missing file from producing an error, and
     * `echo END` always terminates the output with a known last line.
     */
    const val READ_MIRROR = "if [ -e $MIRROR_FILE ]; then cat $MIRROR_FILE; fi; echo END"
    /**
     * Delete the disable mirror; a no-op when the file doesn't exist.
     */
    const val CLEAR_MIRROR = "rm -f $MIRROR_FILE; echo cleared"

    /**
     * Read the remove mirror (removed.txt). Same guard and END marker as [READ_MIRROR].
     */
    const val READ_REMOVED = "if [ -e $REMOVED_FILE ]; then cat $REMOVED_FILE; fi; echo END"
}
