/*
 * Simulates a TV's adb shell in memory, so tests can drive code that talks to a box without a real
 * device. run, push, pull and the optional session all pass through tick, which counts and logs
 * each call and can throw a simulated connection loss. run and session sends then hand the command
 * text to answer, a long chain of exact and prefix matches. Each match reads or mutates shared
 * state: installed and disabled packages, HOME claimants, settings, files and storage numbers. The
 * match order matters, because broader prefixes sit below the narrower commands they would
 * otherwise swallow. The companion presets build ready-made boxes that tests adjust through the
 * public fields.
 */
package dev.solmedor.core.testing

import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.ops.ShellSession
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvShell

/**
 * An in-memory TV shell that answers the adb shell commands the app sends, with knobs for
 * device quirks and failure modes. Commands are matched in order, by exact text or prefix.
 */
class FakeTv(
    val props: MutableMap<String, String> = defaultProps(),
    val installed: MutableSet<String> = mutableSetOf(),
    val disabled: MutableSet<String> = mutableSetOf(),
    /** Framework-unmovable packages → `SecurityException: Shell cannot change component state`. */
    val persistent: MutableSet<String> = mutableSetOf(),
    /** component -> priority (higher wins) */
    val homeClaimants: MutableMap<String, Int> = mutableMapOf(),
    var preferredHome: String? = null, // cmd package set-home-activity COMPONENT
    val settings: MutableMap<String, String> = mutableMapOf(),
    val files: MutableMap<String, String> = mutableMapOf(),
    var wifiOwner: String = "android.uid.system",
    val liveOwners: MutableList<String> = mutableListOf(),
) : TvShell {
    /**
     * Counts every tick, including calls that end in a simulated drop, so dropAtCommand is
     * compared against a 1-based call number.
     */
    private var attempts = 0

    /**
     * When true, only the bare `getprop` listing answers empty; single-key `getprop NAME` lookups
     * still work.
     */
    var getpropBroken = false
    /**
     * Without this, openSession returns null and callers can only use run.
     */
    var sessionSupported = false
    /**
     * Session commands are also logged in commands, because send goes through tick first.
     */
    val sessionCommands = mutableListOf<String>() // commands sent over the open session
    /**
     * When true, the full `pm list packages` listing is replaced by a package manager error line.
     */
    var listPackagesGarbage = false
    /**
     * With a value of 3, the third shell call of any kind throws TvConnectionLost, and tick then
     * clears this knob so the drop happens once.
     */
    var dropAtCommand: Int? = null
    /** Drop the link (once) when a command starts with this prefix. */
    var dropOnPrefix: String? = null
    /**
     * Holds every command that got past tick; a dropped command is never added.
     */
    val commands = mutableListOf<String>()
    /**
     * Remote path to bytes for push; the look sync and phone import handlers move, list and delete
     * entries here.
     */
    val pushed = mutableMapOf<String, ByteArray>()

    override suspend fun pull(remotePath: String): ByteArray? {
        // pull reads apkFiles, not pushed, so bytes sent with push cannot be pulled back.
        tick("pull $remotePath"); return apkFiles[remotePath]
    }
    /**
     * Key codes from `input keyevent`, including KEYCODE_HOME.
     */
    val keys = mutableListOf<String>()
    /**
     * Text from `input text`, stored after the shell quoting and %s escapes are undone.
     */
    val typed = mutableListOf<String>()
    /**
     * Components started with `am start -n`; `am start -W -n` launches only change focused.
     */
    val launched = mutableListOf<String>()
    /**
     * Components listed by the LEANBACK_LAUNCHER query, in this order.
     */
    var tvApps: List<String> = emptyList()
    /** Package ids opened in the Play Store through a `market://details` intent. */
    val playStoreOpened = mutableListOf<String>()
    /** When set, opening Projectivy in the Play Store installs it. */
    var playStoreInstalls = false
    /** Asset names written by the look sync. */
    val lookWrites = mutableListOf<String>()
    /**
     * Incremented by each force-stop command that ends with `echo restarted`.
     */
    var lookRestarts = 0
    // [dumpsys meminfo] "by process" model: package -> PSS in MB. Only installed, enabled
    // packages appear.
    val ramMb = mutableMapOf<String, Int>()
    // [cmd package query-receivers -a BOOT_COMPLETED] — packages with a boot receiver.
    val bootPkgs = mutableSetOf<String>()
    /**
     * Counts reboot commands, each of which also ends the connection.
     */
    var reboots = 0
    /** Packages that come back enabled on reboot. */
    var reEnableOnReboot: MutableSet<String> = mutableSetOf()
    /** Packages that appear as installed on reboot. */
    var installOnReboot: MutableSet<String> = mutableSetOf()
    // [dumpsys diskstats] per-package (appMb, dataMb, cacheMb), [df /data] free MB, and
    // [pm trim-caches]: trimming drains the cache column and counts as a cache clean.
    val diskMb = mutableMapOf<String, Triple<Int, Int, Int>>()
    /**
     * Free and total MB for /data, shared by `dumpsys diskstats`, `df /data` and the trim
     * handlers.
     */
    var dataFreeMb = 5800
    var dataTotalMb = 10000
    /**
     * Counts both the synchronous `pm trim-caches` and each background trim that has finished
     * draining.
     */
    var cachesTrimmed = 0
    /** The background trim is acknowledged at once but deletion runs at [trimMbPerPoll] per
     *  `df /data` call, over a cache column that [staleDiskstats] keeps reporting as full. */
    var trimMbPerPoll = 120
    /**
     * While true, a finished background trim leaves the cache column in diskMb as it was, so
     * diskstats keeps showing full caches.
     */
    var staleDiskstats = true
    /**
     * MB the running background trim still has to free; zero means no trim is draining.
     */
    var trimRemainingMb = 0
    /** Count of background trims started. */
    var trimStarted = 0
    /** Files served by `pull` and `stat -c %s`. */
    val apkFiles = mutableMapOf<String, ByteArray>()
    /** Answers to `pm path`. */
    val apkPaths = mutableMapOf<String, String>()
    /**
     * Which HomeApp the next successful helper install adds; push may change it from the bytes it
     * receives.
     */
    var installAs: HomeApp = HomeApp.SIMPLE
    /** What `pm install -r` reports. */
    var installAnswer = "Success"
    /** When false, appending to the on-box lists fails with a read-only file system. */
    var mirrorWritable = true
    /** Uninstall --user/install-existing: user-installed apps vs. packages removed for the user. */
    val userApps = mutableSetOf<String>()
    /**
     * Packages removed for user 0 that install-existing can bring back; removed user apps never
     * land here.
     */
    val removedForUser = mutableSetOf<String>()
    /**
     * A package listed here fails `-k --user 0` removal without any change to state.
     */
    val refuseRemove = mutableSetOf<String>() // `pm uninstall -k --user 0` fails for these
    /** Failure modes: what the box does with a valid disable. */
    var refuseDisable = mutableSetOf<String>()      // `pm disable-user` answers with a SecurityException
    var disableDoesNotStick = mutableSetOf<String>() // claims success, app stays live
    var enableDoesNotStick = mutableSetOf<String>()  // `pm enable` claims success, app stays disabled
    /**
     * Cuts a component at its first slash, so "a.b/.Main" gives "a.b"; a string without a slash is
     * returned whole.
     */
    fun pkgOf(component: String) = component.substringBefore('/')

    /**
     * A package counts as enabled only when it is installed and not disabled, so a stale entry in
     * disabled has no effect.
     */
    private fun enabled(pkg: String) = pkg in installed && pkg !in disabled

    /**
     * Claimant components whose package is uninstalled or disabled drop out here, so every HOME
     * pick below only sees live ones.
     */
    private fun claimantsNow() = homeClaimants.keys.filter { enabled(pkgOf(it)) }.toSet()

    /**
     * What HOME resolves to now. With [strictPriority] only the priorities count; otherwise the
     * picks are: wraith quirk → preferred *among the live claimants* → unique priority winner →
     * system ResolverActivity pick-list.
     */
    fun home(): String? {
        // Example on the googleTv preset: launcherx is preferred and live, so home() returns it.
        // Once launcherx is disabled, the preference is cleared and the strict pick falls to
        // setupwraith at priority 1.
        val live = claimantsNow()
        // Strict mode skips both the wraith rule and preferredHome, even when a role holder has
        // been set.
        if (strictPriority) return strictHome(live)
        if (wraithBeatsPreference) {
            // The wraith quirk wins over preferredHome, but only while the setup wraith package is
            // enabled.
            live.firstOrNull { pkgOf(it) == "com.google.android.tungsten.setupwraith" }?.let { return it }
        }
        // A preference for a claimant that is no longer live is ignored here rather than cleared.
        preferredHome?.let { if (it in live) return it }
        return strictHome(live)
    }

    /**
     * Returns null only for an empty set; a tie at the top yields the resolver chooser rather than
     * any claimant.
     */
    private fun strictHome(candidates: Set<String>): String? {
        if (candidates.isEmpty()) return null
        // getValue cannot fail, because each candidate comes from homeClaimants' own keys.
        val top = candidates.maxOf { homeClaimants.getValue(it) }
        val atTop = candidates.filter { homeClaimants.getValue(it) == top }
        // Example: launcherx disabled, with two priority-0 claimants and FallbackHome at -1000,
        // gives two at the top and therefore the ResolverActivity component.
        return if (atTop.size == 1) atTop.single() else "android/com.android.internal.app.ResolverActivity"
    }

    /**
     * Runs [block] and clears the preferred HOME if the set of live claimants changed.
     */
    private fun changingHomeSet(block: () -> Unit) {
        // The live set is compared before and after, so a change that leaves the set the same
        // keeps the preferred HOME.
        val before = claimantsNow()
        block()
        if (claimantsNow() != before) preferredHome = null
    }

    /**
     * Adds the package and a priority-0 HOME claim directly, without changingHomeSet, so
     * preferredHome is left as it was.
     */
    fun installProjectivy() {
        installed += HomeApp.PROJECTIVY.pkg
        homeClaimants[HomeApp.PROJECTIVY.pkg + "/.ui.home.MainActivity"] = 0
    }

    /**
     * The returned session discards answer's output, so session callers can only see effects
     * through state and sessionCommands.
     */
    override suspend fun openSession(): ShellSession? {
        if (!sessionSupported) return null
        return object : ShellSession {
            override suspend fun send(command: String) {
                tick(command); sessionCommands += command; answer(command)
            }

            override fun close() {}
        }
    }

    /**
     * tick runs first, so a drop stops the push before any bytes are stored.
     */
    override suspend fun push(bytes: ByteArray, remotePath: String) {
        tick("push $remotePath")
        pushed[remotePath] = bytes
        // The flat file view records a placeholder for the pushed bytes.
        files[remotePath] = "<apk ${bytes.size} bytes>"
        // The helper APK: the next `pm install -r` installs whichever candidate package's
        // name is embedded in the bytes (as UTF-16LE or UTF-8).
        if (remotePath == "/data/local/tmp/solmedor-home.apk") {
            // HomeApp entries are tried in declaration order and the first match wins; if no
            // package name is found, installAs keeps its previous value.
            HomeApp.entries.firstOrNull { app ->
                bytes.indexOf(app.pkg.toByteArray(Charsets.UTF_16LE)).let { it >= 0 } ||
                    bytes.indexOf(app.pkg.toByteArray()).let { it >= 0 }
            }?.let { installAs = it }
        }
    }

    /**
     * Every answer is built from current state, so repeating a command after a change gives a
     * different reply.
     */
    override suspend fun run(command: String): String {
        tick(command)
        // The reboot path is checked before answer, so `reboot` never reaches the fallback "not
        // found" reply.
        if (command.trim() == "reboot") {
            reboots++
            // packages in reEnableOnReboot come back enabled; installOnReboot ones appear
            disabled.removeAll(reEnableOnReboot)
            installed.addAll(installOnReboot)
            // State is changed before the throw, so a caller that reconnects sees the rebooted
            // package state.
            throw TvConnectionLost("rebooting (simulated)")
        }
        return answer(command)
    }

    /**
     * Either drop trigger consumes both knobs, so after one drop the link stays up until a test
     * arms it again.
     */
    private fun tick(command: String) {
        attempts++
        if (dropAtCommand == attempts || (dropOnPrefix?.let { command.startsWith(it) } == true)) {
            dropAtCommand = null
            dropOnPrefix = null
            throw TvConnectionLost("connection reset (simulated) at: $command")
        }
        commands += command
    }

    /**
     * Each branch returns, so only the first matching pattern answers; narrower commands must stay
     * above broader prefixes such as `pm uninstall `, `input keyevent ` and `df `.
     */
    private fun answer(cmd: String): String {
        val c = cmd.trim()
        // Splits on any run of whitespace, so token indexes below count words in the trimmed
        // command.
        val tok = c.split(Regex("\\s+"))

        // ---- getprop / packages -------------------------------------------
        if (c == "getprop") {
            if (getpropBroken) return ""
            // Prints each property as "[key]: [value]" on its own line, followed by a trailing
            // newline.
            return props.entries.joinToString("\n") { "[${it.key}]: [${it.value}]" } + "\n"
        }
        // A missing property answers a bare newline, not an error.
        if (c.startsWith("getprop ")) return (props[tok[1]] ?: "") + "\n"
        // Needs a command with nothing after the id, because the package is everything after
        // "id=".
        if (c.startsWith("am start -a android.intent.action.VIEW -d market://details?id=")) {
            val pkg = c.substringAfter("id=")
            playStoreOpened += pkg
            if (playStoreInstalls && pkg == HomeApp.PROJECTIVY.pkg) installProjectivy()
            return "Starting: Intent { act=android.intent.action.VIEW dat=market://details?id=$pkg }\n"
        }
        // A fourth word that does not start with "-" is read as one package name; flag forms such
        // as -d and -3 fall through to their exact matches.
        if (c.startsWith("pm list packages ") && tok[3].startsWith("-").not()) {
            // single-package existence probe — answers empty when absent
            return if (tok[3] in installed) "package:${tok[3]}\n" else ""
        }
        // The full listing sorts names and prints one "package:" line each.
        if (c == "pm list packages") {
            // The package service errors instead of listing.
            if (listPackagesGarbage)
                return "Error: Could not access the Package Manager.\n"
            return installed.sorted().joinToString("") { "package:$it\n" }
        }
        // Disabled names that are no longer installed are left out.
        if (c == "pm list packages -d") return disabled.filter { it in installed }.sorted()
            .joinToString("") { "package:$it\n" }
        // The package is the last token, so `pm disable-user --user 0 a.b` targets "a.b".
        if (c.startsWith("pm disable-user --user 0 ")) {
            val pkg = tok.last()
            // An unknown package is reported before any refusal check, even for persistent names.
            if (pkg !in installed) return "Error: java.lang.IllegalArgumentException: Unknown package: $pkg\n"
            // refuseDisable and persistent produce the same SecurityException text.
            return if (pkg in refuseDisable || pkg in persistent) {
                // Refused by policy or a persistent package: the shell may not change its state.
                "Error: java.lang.SecurityException: Shell cannot change component state for $pkg to 3\n"
            } else {
                // A disableDoesNotStick package gets the success line, but nothing changes and
                // HOME keeps resolving to it.
                if (pkg !in disableDoesNotStick) changingHomeSet { disabled += pkg }
                "Package $pkg new state: disabled-user\n"
            }
        }
        // The enableDoesNotStick branch answers like a real enable while leaving disabled
        // untouched.
        if (c.startsWith("pm enable ")) {
            val pkg = tok.last()
            if (pkg !in installed) {
                return "Error: java.lang.IllegalArgumentException: Unknown package: $pkg\n"
            }
            // A disable that won't lift: enable "succeeds" silently.
            if (pkg !in enableDoesNotStick) changingHomeSet { disabled -= pkg }
            return "Package $pkg new state: enabled\n"
        }
        // This branch must stay above the plain `pm uninstall ` handler, which would also match
        // this text.
        if (c.startsWith("pm uninstall -k --user 0 ")) {
            val pkg = tok.last()
            // "not installed for 0" comes before the refuseRemove check, so refusing an absent
            // package still reports it absent.
            if (pkg !in installed) return "Failure [not installed for 0]\n"
            if (pkg in refuseRemove) return "Failure [DELETE_FAILED_INTERNAL_ERROR]\n"
            // Removal also drops the package from disabled, so a later install-existing brings it
            // back enabled.
            changingHomeSet { installed.remove(pkg); disabled.remove(pkg) }
            // A user app is forgotten entirely, while a system package is remembered in
            // removedForUser for install-existing.
            if (pkg in userApps) userApps.remove(pkg) else removedForUser += pkg
            return "Success\n"
        }
        // Only packages removed for user 0 can be restored; anything else gets
        // NameNotFoundException, even when it is already installed.
        if (c.startsWith("cmd package install-existing ")) {
            val pkg = tok.last()
            return if (pkg in removedForUser) {
                changingHomeSet { installed += pkg }
                removedForUser.remove(pkg)
                "Package $pkg installed for user: 0\n"
            } else {
                "Error: android.content.pm.PackageManager\$NameNotFoundException: Package $pkg doesn't exist\n"
            }
        }
        // ---- user apps, RAM, boot receivers, storage ----------------------------
        if (c == "pm list packages -3")
            // Only user apps that are still installed are listed.
            return userApps.filter { it in installed }.sorted().joinToString("") { "package:$it\n" }
        // Disabled or uninstalled packages drop out of the listing, so disabling one shows its
        // memory as gone.
        if (c == "dumpsys meminfo") {
            val rows = ramMb.filterKeys { it in installed && it !in disabled }
                .entries.sortedByDescending { it.value }
            // Rows run from largest to smallest: 151 MB prints as 154624K with grouping
            // separators, and the first row gets pid 1000, the next 1001.
            return "Applications Memory Usage (in Kilobytes):\n\nTotal PSS by process:\n" +
                rows.mapIndexed { i, (pkg, mb) -> "    ${"%,d".format(mb * 1024)}K: $pkg (pid ${1000 + i})\n" }
                    .joinToString("") + "\nTotal PSS by OOM adjustment:\n"
        }
        // Boot receivers are listed only for installed, enabled packages, with a fixed receiver
        // class name.
        if (c == "cmd package query-receivers --brief -a android.intent.action.BOOT_COMPLETED") {
            // Sorted by package name, one component per line.
            return bootPkgs.filter { it in installed && it !in disabled }.sorted()
                .joinToString("") { "$it/.BootReceiver\n" }
        }
        // Rows are sorted by package, so the name and size arrays line up index by index.
        if (c == "dumpsys diskstats") {
            val rows = diskMb.filterKeys { it in installed }.entries.sortedBy { it.key }
            // The values are bytes, e.g. 184 MB → 192937984. The Long multiply
            // keeps large sizes from overflowing Int.
            fun bytes(sel: (Triple<Int, Int, Int>) -> Int) =
                rows.joinToString(",") { (sel(it.value) * 1048576L).toString() }
            // Uses integer percent: 5800 free of 10000 total gives 58% and prints 5939200K of
            // 10240000K.
            return "Data-Free: ${dataFreeMb * 1024}K / ${dataTotalMb * 1024}K total = " +
                "${dataFreeMb * 100 / dataTotalMb}% free\n" +
                "Package Names: [${rows.joinToString(",") { "\"${it.key}\"" }}]\n" +
                "App Sizes: [${bytes { it.first }}]\n" +
                "App Data Sizes: [${bytes { it.second }}]\n" +
                "Cache Sizes: [${bytes { it.third }}]\n"
        }
        // The synchronous trim frees the whole cache column at once and adds it to dataFreeMb.
        if (c == "pm trim-caches 999G; echo trimmed") {
            // On the googleTv preset the caches sum to 269 MB, so free space goes from 5800 to
            // 6069.
            dataFreeMb += diskMb.values.sumOf { it.third }
            // The app and data columns are kept and only the cache column is set to zero.
            diskMb.replaceAll { _, (a, d, _) -> Triple(a, d, 0) }
            cachesTrimmed++
            return "trimmed\n"
        }
        // nohup background trim: acknowledged at once, drained over the following `df /data` polls.
        if (c == "mkdir -p /data/local/tmp/solmedor && rm -f /data/local/tmp/solmedor/trim.done && (nohup sh -c 'pm trim-caches 999G >/dev/null 2>&1; echo done > /data/local/tmp/solmedor/trim.done' >/dev/null 2>&1 &); echo started") {
            // Clearing the done marker first means a poll between start and the first drain
            // reports "running".
            files.remove("/data/local/tmp/solmedor/trim.done")
            // Captures the current cache total; a trim started during another one restarts the
            // count from this total.
            trimRemainingMb = diskMb.values.sumOf { it.third }
            // With nothing to free, the done marker is written at once and no df poll is needed.
            if (trimRemainingMb == 0) files["/data/local/tmp/solmedor/trim.done"] = "done"
            trimStarted++
            return "started\n"
        }
        // Reports the marker file's presence; state only changes through the df /data handler.
        if (c == "if [ -e /data/local/tmp/solmedor/trim.done ]; then echo done; else echo running; fi") {
            return (if ("/data/local/tmp/solmedor/trim.done" in files) "done" else "running") + "\n"
        }
        if (c == "df /data") {
            // Each poll frees up to trimMbPerPoll: 269 MB at 120 per poll drains as 120, 120 and
            // 29, finishing on the third df.
            if (trimRemainingMb > 0) {
                val freed = minOf(trimRemainingMb, trimMbPerPoll)
                trimRemainingMb -= freed
                dataFreeMb += freed
                // Completion counts as one cache clean and writes the done marker in the same
                // poll.
                if (trimRemainingMb == 0) {
                    cachesTrimmed++
                    files["/data/local/tmp/solmedor/trim.done"] = "done"
                    // With staleDiskstats off, the cache column is cleared here as the synchronous
                    // trim does.
                    if (!staleDiskstats) diskMb.replaceAll { _, (a, d, _) -> Triple(a, d, 0) }
                }
            }
            // Columns are total, used and available KB, with integer use percent: 5800 of 10000 MB
            // free prints 42%.
            return "Filesystem      1K-blocks    Used Available Use% Mounted on\n" +
                "/dev/block/dm-12 ${dataTotalMb * 1024} ${(dataTotalMb - dataFreeMb) * 1024} " +
                "${dataFreeMb * 1024}  ${(dataTotalMb - dataFreeMb) * 100 / dataTotalMb}% /data/user/0\n"
        }
        // Unlike the `-k --user 0` form, this removal does not touch userApps or removedForUser,
        // so install-existing cannot restore the package.
        if (c.startsWith("pm uninstall ")) {
            val pkg = tok.last()
            if (pkg !in installed) return "Failure [DELETE_FAILED_INTERNAL_ERROR]\n"
            changingHomeSet { installed.remove(pkg); disabled.remove(pkg) }
            return "Success\n"
        }
        // Helper APK install: needs the pushed file; a "Success" answer adds the package
        // and its HOME claim.
        if (c == "pm install -r /data/local/tmp/solmedor-home.apk") {
            // Requires the pushed placeholder in files; a prior `rm -f` of the APK makes the
            // install fail.
            if ("/data/local/tmp/solmedor-home.apk" !in files)
                return "Error: Unable to open file: /data/local/tmp/solmedor-home.apk\n"
            // Any installAnswer that starts with "Success" installs; other answers are echoed back
            // with no state change.
            if (installAnswer.startsWith("Success")) {
                changingHomeSet {
                    installed += installAs.pkg
                    homeClaimants[installAs.component] = 0
                }
            }
            // The configured installAnswer follows the "Performing Streamed Install" line in the
            // reply.
            return "Performing Streamed Install\n$installAnswer\n"
        }
        // Removes only the files entry, while the raw bytes stay in pushed.
        if (c == "rm -f /data/local/tmp/solmedor-home.apk") {
            files.remove("/data/local/tmp/solmedor-home.apk"); return ""
        }

        // ---- HOME / role / priority -------------------------------------------
        if (c == "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME") {
            // Prints a fixed header line, then the resolved component on its own line.
            val h = home()
            // "No activity found" appears only when no enabled claimant exists at all.
            return if (h != null) "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n$h\n" else "No activity found\n"
        }
        // HOME resolution restricted to one package.
        if (c.startsWith("cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME ")) {
            // This narrower form must follow the exact-match branch above, since its text starts
            // with the same command.
            val pkg = tok.last()
            // Takes the first component for the package in map order, ignoring priority and
            // preferredHome.
            val winner = homeClaimants.keys.firstOrNull { pkgOf(it) == pkg && enabled(pkg) }
            return if (winner != null) {
                "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=false\n$winner\n"
            } else {
                "No activity found\n"
            }
        }
        // Lists live claimants sorted, including the -1000 fallback.
        if (c == "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.HOME") {
            return claimantsNow().sorted().joinToString("") { "  $it\n" }
        }
        // Only a live claimant is accepted; a disabled or unknown component gets an error and
        // preferredHome is unchanged.
        if (c.startsWith("cmd package set-home-activity")) {
            val comp = tok.last()
            return if (comp in claimantsNow()) {
                preferredHome = comp; "Success: Home activity set to $comp\n"
            } else "Error: Package $comp is not a valid home activity\n"
        }
        // homeRole is recorded in both modes, but only non-strict mode lets it move the preferred
        // HOME.
        if (c.startsWith("cmd role add-role-holder")) {
            val pkg = tok.last()
            homeRole = pkg
            if (!strictPriority) {
                // The role holder's enabled HOME component, if any, becomes the preferred HOME.
                homeClaimants.keys.firstOrNull { pkgOf(it) == pkg && enabled(pkg) }?.let { preferredHome = it }
            }
            return ""
        }
        // The scripted startAnswer skips the launch check entirely, so focused is unchanged.
        if (c.startsWith("am start -W -n ")) {
            // A scripted answer overrides the simulated launch.
            startAnswer?.let { return it }
            // Word index 4 is the component in `am start -W -n COMP`.
            val comp = tok[4]
            return if (pkgOf(comp) in installed && enabled(pkgOf(comp))) {
                focused = pkgOf(comp)
                "Starting: Intent { cmp=$comp }\nStatus: ok\nLaunchState: COLD\nActivity: $comp\nTotalTime: 412\nWaitTime: 420\nComplete\n"
            } else "Starting: Intent { cmp=$comp }\nError type 3\nError: Activity class {$comp} does not exist.\n"
        }
        // This exact match must stay above the generic `input keyevent ` handler, which records
        // the key but does not count a HOME press.
        if (c == "input keyevent KEYCODE_HOME") {
            keys += "KEYCODE_HOME"; homePresses++
            home()?.let { focused = pkgOf(it) }
            return ""
        }
        // Reports focused as a package with a fixed activity record; answers empty when nothing
        // has focus.
        if (c == "dumpsys activity activities | grep mFocusedApp | head -1") {
            return focused?.let { "  mFocusedApp=ActivityRecord{1a2b3c u0 $it/.MainActivity t42}\n" } ?: ""
        }
        // Opening settings moves focus to the settings package without checking that it is
        // installed.
        if (c == "am start -a android.settings.SETTINGS") {
            focused = "com.android.tv.settings"
            return "Starting: Intent { act=android.settings.SETTINGS }\n"
        }

        // Look sync: `content write` moves a pushed asset to its destination.
        if (c.contains("content write --uri content://")) {
            // The asset name sits between ".theme/" and " <"; the source and destination paths are
            // cut from their surrounding shell fragments.
            val name = c.substringAfter(".theme/").substringBefore(" <")
            val srcTok = c.substringAfter(" < ").substringBefore(" 2>&1")
            val destTok = c.substringAfter("rm -f ").substringBefore(" 2>/dev/null")
            // Nothing moves when the source was never pushed, yet the reply is still "put".
            pushed.remove(srcTok)?.let { bytes ->
                pushed[destTok] = bytes; lookWrites += name
                if (name == "theme_revision") files[destTok] = bytes.decodeToString()
            }
            return "put\n"
        }
        // The ending decides which delete form this is: "echo deleted" removes one pushed path.
        if (c.contains("content delete --uri content://") && c.endsWith("echo deleted")) {
            pushed.remove(c.substringAfter("rm -f ").substringBefore(" 2>/dev/null"))
            return "deleted\n"
        }
        // Removes every pushed path under the directory taken from the `mkdir -p` fragment.
        if (c.contains("content delete --uri content://") && c.endsWith("echo cleared")) {
            val prefix = c.substringAfter("mkdir -p ").substringBefore(" 2>/dev/null")
            pushed.keys.removeAll { it.startsWith("$prefix/") }
            return "cleared\n"
        }
        // A missing config answers a bare newline.
        if (c.startsWith("cat /sdcard/Android/data/") && c.contains("config.json")) {
            return (pushed[c.substringAfter("cat ").substringBefore(" 2>/dev/null")]
                ?.decodeToString() ?: "") + "\n"
        }
        // Any command that contains a force-stop and ends with "echo restarted" counts as one
        // restart.
        if (c.contains("am force-stop ") && c.endsWith("echo restarted")) {
            lookRestarts++; return "restarted\n"
        }

        // ---- staged files ---------------------------------------------------------------
        if (c.startsWith("mkdir -p /sdcard/Android/data/")) return "ok\n"
        // The file path sits between "> " and " &&", and its content is the first single-quoted
        // argument after '%s'.
        if (c.startsWith("printf '%s' '") && c.contains("theme_revision")) {
            files[c.substringAfter("> ").substringBefore(" &&")] =
                c.substringAfter("'%s' '").substringBefore("'")
            return "ok\n"
        }
        // Grants are acknowledged without recording anything.
        if (c.startsWith("pm grant ")) return "granted\n"
        // Answers empty for a package with no entry in apkPaths.
        if (c.startsWith("pm path ")) {
            val path = apkPaths[tok.last()]
            return if (path != null) "package:$path\n" else ""
        }
        // Sizes come from apkFiles, so a pushed file is not visible to stat.
        if (c.startsWith("stat -c %s ")) {
            val bytes = apkFiles[tok.last()]
            return if (bytes != null) "${bytes.size}\n"
            else "stat: cannot access '${tok.last()}': No such file or directory\n"
        }
        // Only simple echoes are handled here, so compound commands ending in echo must be matched
        // earlier or fall through.
        if (c.startsWith("echo ") && ";" !in c && "&&" !in c) {
            return c.removePrefix("echo ").trim('"') + "\n"
        }

        // Package flag probe, and the on-box disabled/removed lists.
        if (c.startsWith("for p in ") && c.contains("pkgFlags")) {
            // Each package gets an "@name" header; an absent package gets only the header, and a
            // persistent one gets the PERSISTENT flag.
            return c.removePrefix("for p in ").substringBefore(";").trim().split(" ").joinToString("") { p ->
                "@$p\n" + when {
                    p !in installed -> ""
                    p in persistent -> "    pkgFlags=[ SYSTEM HAS_CODE PERSISTENT ALLOW_CLEAR_USER_DATA ]\n"
                    else -> "    pkgFlags=[ SYSTEM HAS_CODE ALLOW_CLEAR_USER_DATA ]\n"
                }
            }
        }
        // Appends to the on-box list named after ">>", skipping names already present: file "a"
        // plus packages "a b" gives "a" then "b".
        if (c.startsWith("mkdir -p /data/local/tmp/solmedor && for p in ")) {
            // With mirrorWritable false, the error is returned and the file is left as it was.
            if (!mirrorWritable) return "printf: write error: Read-only file system\n"
            val pkgs = c.substringAfter("for p in ").substringBefore(";").split(" ")
            val file = c.substringAfter(">> ").substringBefore(";")
            // A missing file starts as an empty list; blank lines are dropped before appending.
            val lines = (files[file] ?: "").lines().filter { it.isNotEmpty() }.toMutableList()
            for (p in pkgs) if (p !in lines) lines += p
            files[file] = lines.joinToString("") { "$it\n" }
            return "ok\n"
        }
        // A missing list file yields just "END", which separates an empty list from a failed
        // command.
        if (c == "if [ -e /data/local/tmp/solmedor/disabled.txt ]; then cat /data/local/tmp/solmedor/disabled.txt; fi; echo END") {
            return "${files["/data/local/tmp/solmedor/disabled.txt"] ?: ""}END\n"
        }
        if (c == "if [ -e /data/local/tmp/solmedor/removed.txt ]; then cat /data/local/tmp/solmedor/removed.txt; fi; echo END") {
            return "${files["/data/local/tmp/solmedor/removed.txt"] ?: ""}END\n"
        }
        // Exact-line removal from a list file.
        if (c.startsWith("if [ -e /data/local/tmp/solmedor/") && c.contains(" grep -vxF ")) {
            // The file path ends at the first space after "if [ -e ", and the package ends at the
            // first space after "grep -vxF ".
            val file = c.removePrefix("if [ -e ").substringBefore(' ')
            val pkg = c.substringAfter("grep -vxF ").substringBefore(' ')
            // Only whole-line matches are removed, and a missing file is not created.
            files[file]?.let { content ->
                files[file] = content.lines().filter { it.isNotEmpty() && it != pkg }
                    .joinToString("") { "$it\n" }
            }
            return "ok\n"
        }
        // Each clear removes one list file outright.
        if (c == "rm -f /data/local/tmp/solmedor/disabled.txt; echo cleared") {
            files.remove("/data/local/tmp/solmedor/disabled.txt"); return "cleared\n"
        }
        if (c == "rm -f /data/local/tmp/solmedor/removed.txt; echo cleared") {
            files.remove("/data/local/tmp/solmedor/removed.txt"); return "cleared\n"
        }

        // ---- RAM freeing ---------------------------------------------------------------
        // /proc/meminfo with "available" derived from how many packages are disabled.
        if (c == "cat /proc/meminfo") {
            // Available memory grows by 18000 kB for each disabled package, including uninstalled
            // ones: three disabled give 674000 kB.
            val avail = 620_000L + disabled.size * 18_000L
            return "MemTotal:        2009240 kB\nMemFree:          112340 kB\nMemAvailable:     $avail kB\n"
        }

        // ---- Wi-Fi owner / live TV inputs -----------------------------------------------
        if (c == "dumpsys wifi | grep -o 'cname=[^ ]*'") return "cname=$wifiOwner\n"
        // Each live owner is printed as one HDMI input line.
        if (c == "dumpsys tv_input") {
            return liveOwners.joinToString("") { "  inputId: $it/.HdmiService/HW5\n" }
        }

        // ---- settings ------------------------------------------------------------------------
        if (c.startsWith("settings get ")) {
            // Keys are stored as "namespace/key", for example "secure/default_input_method"; an
            // absent key answers "null".
            val ns = tok[2]; val k = tok[3]
            return (settings["$ns/$k"] ?: "null") + "\n"
        }
        if (c.startsWith("settings put ")) {
            // Only the token right after the key is stored, so the value must be a single word.
            val ns = tok[2]; val k = tok[3]; val v = tok[4]
            settings["$ns/$k"] = v
            return ""
        }
        // The reply claims one deleted row even when the key was absent.
        if (c.startsWith("settings delete ")) {
            settings.remove("${tok[2]}/${tok[3]}")
            return "Deleted 1 rows\n"
        }
        // Lists the namespace's keys with their prefix stripped, as key=value lines.
        if (c.startsWith("settings list ")) {
            val ns = tok[2]
            return settings.entries.filter { it.key.startsWith("$ns/") }
                .joinToString("") { "${it.key.substringAfter('/')}=${it.value}\n" }
        }

        // ---- remote ----------------------------------------------------------------------------
        if (c.startsWith("input keyevent ")) {
            // Records the key name as sent; KEYCODE_HOME never reaches this branch.
            keys += tok[2]; return ""
        }
        // Undoes shell escaping: 'it'\''s%sok' is stored as "it's ok".
        if (c.startsWith("input text ")) {
            typed += c.removePrefix("input text ").removeSurrounding("'")
                .replace("'\\''", "'").replace("%s", " ").replace("\\%", "%")
            return ""
        }

        // ---- apps on TV ----------------------------------------------------------------------
        if (c.startsWith("cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER")) {
            // Activities are numbered from #0 in tvApps order.
            return if (tvApps.isEmpty()) "No activities found\n" else
                "${tvApps.size} activities found:\n" + tvApps.mapIndexed { i, comp ->
                    "  Activity #$i:\n    priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=false\n    $comp\n"
                }.joinToString("")
        }
        // Every other query-activities form answers with no matches.
        if (c.startsWith("cmd package query-activities")) return "No activities found\n"
        // Word index 3 is the component; the -W form and settings intents are caught above.
        if (c.startsWith("am start -n ")) {
            launched += tok[3]; return "Starting: Intent { cmp=${tok[3]} }\n"
        }

        // ---- phone imports ----------------------------------------------------------------------
        if (c == "mkdir -p /sdcard/Download/SolmeDor && ls -1 /sdcard/Download/SolmeDor; echo ok") {
            // Lists the files pushed under /sdcard/Download/SolmeDor.
            return pushed.keys.filter { it.startsWith("/sdcard/Download/SolmeDor/") }
                .joinToString("") { it.removePrefix("/sdcard/Download/SolmeDor/") + "\n" } + "ok\n"
        }

        // ---- generic ---------------------------------------------------------------------------
        if (c.startsWith("df ")) {
            // Any other df reports fixed sizes, except that available KB comes from freeKb.
            return "Filesystem     1K-blocks    Used Available Use% Mounted on\n/dev/fuse       30000000 22000000 $freeKb  74% /storage/emulated\n"
        }
        // An unmatched command gets the shell's "not found" line for its first word.
        return "/system/bin/sh: ${tok.first()}: not found\n"
    }

    // test knobs
    var homePresses = 0
    /**
     * When set, every `am start -W -n` answers with this text.
     */
    var startAnswer: String? = null
    /**
     * Available KB reported by the generic df branch.
     */
    var freeKb = 8_000_000L
    /** Resolve HOME by priority alone, ignoring the preferred and wraith picks. */
    var strictPriority = false
    /**
     * Lets the setup wraith take HOME ahead of preferredHome while it is live.
     */
    var wraithBeatsPreference = false
    /**
     * Set by add-role-holder and by the tclG06 preset; it decides nothing in this file.
     */
    var homeRole: String? = null
    var focused: String? = null // package of the app in the foreground

    /**
     * Presets return independent instances that tests can mutate freely.
     */
    companion object {
        /**
         * The preinstalled package list shared by the googleTv and androidTv9 presets.
         */
        val BASE = listOf(
            "android", "com.android.systemui", "com.android.vending",
            "com.google.android.gms", "com.google.android.leanback.ime",
            "com.tcl.tvinput", "com.tcl.tv", "com.tcl.tv.plus", "com.tcl.channelplus",
            "com.tcl.tv.tclchannel", "com.tcl.waterfall.overseas",
            "com.tcl.partnercustomizer", "com.tcl.messagebox", "com.tcl.ttvs", "com.tcl.guard",
            "com.google.android.katniss", "com.google.android.apps.mediashell",
            "com.google.android.feedback",
            "com.google.android.youtube.tv", "com.netflix.ninja",
            "com.google.android.youtube.tvmusic",
            "com.google.android.play.games",
        )

        /**
         * Builds a new map on each call, so instances never share properties.
         */
        fun defaultProps() = mutableMapOf(
            "ro.product.model" to "Smart TV Pro",
            "ro.product.device" to "G05",
            "ro.product.name" to "G05_4K_US",
            "ro.product.brand" to "TCL",
            "ro.product.manufacturer" to "TCL",
            "ro.build.version.sdk" to "30",
            "ro.build.version.release" to "11",
            "ro.serialno" to "TCLG05TEST01",
        )

        /** A Google TV box: the stock launcher, setup wraith and settings fallback as HOME claimants. */
        fun googleTv(sdk: Int = 30): FakeTv {
            // Priorities 2, 1 and -1000 make launcherx the unique winner in strict mode, while
            // preferredHome picks it in the default mode.
            val fake = FakeTv()
            fake.props["ro.build.version.sdk"] = sdk.toString()
            // SDK 34 and above reports release "14"; anything below reports "11".
            fake.props["ro.build.version.release"] = if (sdk >= 34) "14" else "11"
            fake.installed += BASE + listOf("com.google.android.apps.tv.launcherx", "com.google.android.tungsten.setupwraith")
            fake.homeClaimants["com.google.android.apps.tv.launcherx/.MainActivity"] = 2
            fake.homeClaimants["com.google.android.tungsten.setupwraith/.RecoveryActivity"] = 1
            fake.homeClaimants["com.android.tv.settings/.FallbackHome"] = -1000
            // The settings package is added separately because BASE lacks it and its fallback
            // claim needs it installed.
            fake.installed += "com.android.tv.settings"
            fake.preferredHome = "com.google.android.apps.tv.launcherx/.MainActivity"
            // systemui becomes persistent, so any disable of it is refused.
            fake.persistent += "com.android.systemui"
            fake.liveOwners += "com.tcl.tvinput"
            fake.settings["secure/enabled_input_methods"] = "com.google.android.leanback.ime/.LeanbackImeService"
            fake.settings["secure/default_input_method"] = "com.google.android.leanback.ime/.LeanbackImeService"
            fake.tvApps = listOf(
                "com.netflix.ninja/.MainActivity",
                "com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity",
                "com.android.tv.settings/.MainSettings",
            )
            // Marks the device as set up and provisioned.
            fake.settings["global/device_provisioned"] = "1"
            fake.settings["secure/user_setup_complete"] = "1"
            fake.settings["global/window_animation_scale"] = "1.0"
            // The meminfo listing shows these only while each package stays installed and enabled.
            fake.ramMb.putAll(
                mapOf(
                    "com.google.android.apps.tv.launcherx" to 151, "com.android.vending" to 101,
                    "com.google.android.katniss" to 83, "com.google.android.gms" to 80,
                    "com.google.android.apps.mediashell" to 42, "com.tcl.ttvs" to 23,
                    "com.tcl.tv" to 18, "com.tcl.guard" to 14,
                    "com.android.systemui" to 27, "com.google.android.tungsten.setupwraith" to 11,
                )
            )
            // All of these are in BASE, so they show as boot receivers until disabled.
            fake.bootPkgs += listOf(
                "com.tcl.guard", "com.tcl.ttvs", "com.tcl.partnercustomizer",
                "com.google.android.katniss", "com.google.android.apps.mediashell",
                "com.google.android.gms", "com.netflix.ninja", "com.google.android.youtube.tv",
            )
            // Triples are app, data and cache MB; the cache column sums to 269 MB for the trim
            // handlers.
            fake.diskMb.putAll(
                mapOf(
                    "com.google.android.apps.tv.launcherx" to Triple(35, 184, 167),
                    "com.tcl.waterfall.overseas" to Triple(52, 73, 68),
                    "com.google.android.youtube.tv" to Triple(87, 89, 4),
                    "com.google.android.gms" to Triple(132, 106, 3),
                    "com.android.vending" to Triple(82, 30, 19),
                    "com.google.android.katniss" to Triple(51, 13, 6),
                    "com.netflix.ninja" to Triple(96, 1, 0),
                    "com.tcl.ttvs" to Triple(12, 4, 2),
                )
            )
            return fake
        }

        /** The TCL G06 quirk bundle: strict priority resolution, stock launcher holding the role. */
        fun tclG06(): FakeTv = googleTv().also {
            // Strict mode ignores the role holder and preferredHome, so HOME follows the
            // priorities alone.
            it.strictPriority = true
            it.homeRole = "com.google.android.apps.tv.launcherx"
            it.focused = "com.google.android.apps.tv.launcherx"
            it.wifiOwner = "android.uid.system:1000"
        }

        /** An Android TV 9 box (sdk 28) with the classic TV launcher. */
        fun androidTv9(): FakeTv {
            // Has no preferred HOME and no wraith, so HOME resolves by priority to the TV
            // launcher.
            val fake = FakeTv()
            fake.props["ro.build.version.sdk"] = "28"
            fake.props["ro.build.version.release"] = "9"
            fake.props["ro.product.model"] = "MIBOX4"
            fake.props["ro.product.device"] = "oneday"
            fake.props["ro.product.brand"] = "Xiaomi"
            fake.props["ro.product.manufacturer"] = "Xiaomi"
            fake.installed += BASE + "com.google.android.tvlauncher"
            fake.homeClaimants["com.google.android.tvlauncher/.MainActivity"] = 2
            fake.homeClaimants["com.android.tv.settings/.FallbackHome"] = -1000
            // Installed for the -1000 fallback claim, which wins only when the launcher is
            // disabled.
            fake.installed += "com.android.tv.settings"
            fake.settings["global/device_provisioned"] = "1"
            fake.settings["secure/user_setup_complete"] = "1"
            return fake
        }
    }
}

/** Index where [sub] first occurs in these bytes, or -1. */
private fun ByteArray.indexOf(sub: ByteArray): Int =
    (0..size - sub.size).firstOrNull { i -> sub.indices.all { this[i + it] == sub[it] } } ?: -1
