package dev.solmedor.core.ops

import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.Launchers
import kotlinx.coroutines.delay

/** Hands the TV's home screen over to our launcher, and rolls it back when that fails. */
class LauncherHandover(
    private val tv: TvShell,
    private val log: ActionLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    /** Which launcher we're installing. */
    private val app: HomeApp = HomeApp.SIMPLE,
    /** Pause between steps for the TV to settle. */
    private val settle: suspend (Long) -> Unit = { delay(it) },
) {
    // This is a var because store builds replace it with the component the TV resolves for our
    // package.
    private var ours = app.component
    private val ourPkg = app.pkg

    /** Set by [run]; passed to the setup-app guard in [prepareSetupApp]. */
    private var onEthernet = false

    /** True when this handover disabled the setup app, so [rollback] turns it back on. */
    private var wraithOffByUs = false

    // Only TvConnectionLost is caught, and it maps straight to Disconnected with no rollback, so
    // any step already done on the TV stays in place. Other exceptions propagate.
    suspend fun run(apk: ByteArray, dockApps: List<String>, sdk: Int,
                    onEthernet: Boolean = false): HandoverOutcome = try {
        // Stored here because the guard call in prepareSetupApp has no parameter for it.
        this.onEthernet = onEthernet
        handover(apk, dockApps, sdk)
    } catch (_: TvConnectionLost) {
        // The TV stopped answering mid-handover.
        HandoverOutcome.Disconnected
    }

    /** Removes our installed copy after a signature conflict. */
    suspend fun removeConflictingCopy(): Boolean {
        return try {
            log.append(ActionRecord(clock(), Op.UNINSTALL, ourPkg, Phase.INTENT, null, "signature conflict"))
            val out = tv.run(Commands.uninstall(ourPkg))
            val ok = out.contains("Success")
            // At most 200 characters of the command output are kept in the log.
            log.append(ActionRecord(clock(), Op.UNINSTALL, ourPkg, if (ok) Phase.DONE else Phase.FAILED, null, out.take(200)))
            ok
        } catch (_: TvConnectionLost) { false }
    }

    /** Disables the setup app on the user's explicit request, once the guard agrees.
     *  The undo list is saved on the TV before the package is disabled. */
    suspend fun disableSetupWraith(onEthernet: Boolean): WraithCheck {
        // A non-Ok guard result is returned unchanged before anything on the TV is touched.
        SetupWraithGuard.check(tv, onEthernet).let { if (it != WraithCheck.Ok) return it }
        return try {
            val pkg = Launchers.SETUPWRAITH
            // The undo list must be saved before the package changes.
            if (!tv.run(Commands.mirror(listOf(pkg))).let(Parse::lines).contains("ok"))
                return WraithCheck.Unknown("couldn't save the undo list on the TV")
            log.append(ActionRecord(clock(), Op.DISABLE, pkg, Phase.INTENT))
            tv.run(Commands.disable(pkg))
            // Success is read from the disabled-package list, not from the disable command's
            // output.
            val off = pkg in Parse.packages(tv.run(Commands.LIST_DISABLED))
            log.append(ActionRecord(clock(), Op.DISABLE, pkg, if (off) Phase.DONE else Phase.FAILED))
            if (off) WraithCheck.Ok else WraithCheck.Unknown("it didn't stay off")
        } catch (_: TvConnectionLost) { WraithCheck.Unknown("the TV stopped answering") }
    }

    private suspend fun handover(apk: ByteArray, dockApps: List<String>, sdk: Int): HandoverOutcome {
        val beforeOut = tv.run(Commands.RESOLVE_HOME)
        val before = Parse.component(beforeOut)
        val homePkg = before?.substringBefore('/')

        // Refuse a current home screen we don't recognise.
        var stock: String? = null
        if (HomeApp.of(homePkg) == null) {
            if (homePkg in Launchers.KNOWN_STOCK) {
                stock = homePkg
            } else if (homePkg == "android") {
                // No explicit default: use the one known stock launcher among the
                // home activities, otherwise let the user choose.
                val homes = Parse.componentsIn(tv.run(
                    Commands.QUERY_HOME))
                val stocks = homes.filter { it in Launchers.KNOWN_STOCK }
                // Zero or several known stock launchers are both ambiguous, so every home activity
                // is offered instead.
                if (stocks.size != 1) return HandoverOutcome.NeedsChoice(homes)
                stock = stocks.single()
            } else {
                return HandoverOutcome.UnknownHome(homePkg)
            }
        }

        // ── Get OUR launcher installed ────────────────────────────────────
        // Sideloaded builds push and install the APK; store builds only use a
        // copy that is already installed.
        if (!app.fromPlayStore) {
            // install returns false only after it has set lastInstallFailure, so this non-null
            // assertion holds as long as that pairing is kept.
            if (!install(apk)) return lastInstallFailure!!
        } else {
            if (ourPkg !in Parse.packages(tv.run(Commands.isInstalled(ourPkg))))
                return HandoverOutcome.NotInstalled
            // Use the home activity the TV resolves for our package.
            val resolved = Parse.component(tv.run(Commands.resolveHomeOf(ourPkg)))
            // The package is installed but has no home activity of its own, so it can't take the
            // home seat.
            if (resolved == null || !resolved.startsWith("$ourPkg/")) return HandoverOutcome.NotInstalled
            ours = resolved
        }

        return afterInstall(before, stock, dockApps, sdk)
    }

    /** Why the last [install] failed. */
    private var lastInstallFailure: HandoverOutcome? = null

    private suspend fun install(apk: ByteArray): Boolean {
        tv.push(apk, Commands.APK_TMP)
        log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.INTENT))
        // -r lets this replace an already installed copy with the same signature. A different
        // signature yields UPDATE_INCOMPATIBLE below.
        val out = tv.run(Commands.INSTALL_TMP)
        // Remove the pushed APK whatever the result.
        tv.run(Commands.REMOVE_TMP)
        val ok = out.contains("Success")
        if (ok) {
            log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.DONE))
        } else {
            log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.FAILED, null, out.take(300)))
            lastInstallFailure = when {
                // SignatureConflict is the case removeConflictingCopy exists for.
                out.contains("UPDATE_INCOMPATIBLE") -> HandoverOutcome.SignatureConflict
                // A failed verification or an aborted install means the TV blocked it.
                out.contains("VERIFICATION_FAILURE") ||
                    out.contains("INSTALL_FAILED_ABORTED") -> HandoverOutcome.InstallBlocked(out.trim())
                else -> HandoverOutcome.InstallFailed(out.trim())
            }
        }
        return ok
    }

    private suspend fun afterInstall(before: String?, stock: String?, dockApps: List<String>, sdk: Int): HandoverOutcome {
        if (app.dockByConfig) {
            // This launcher takes its dock from config: write it and grant
            // location before the launcher is started.
            if (dockApps.isNotEmpty()) LauncherLook(tv, clock).writeDock(dockApps)
            tv.run(Commands.grantLocation(ourPkg))
        }
        val started = tv.run(Commands.startLauncher(
            ours,
            if (app.dockByConfig) emptyList() else dockApps,
            clock() / 1000L,
        ))
        if (!started.contains("Status: ok")) return HandoverOutcome.StartFailed(started.trim())
        // `am start` can report "Status: ok" and still print an error line.
        val fields = Parse.lines(started)
        if (fields.any { it.startsWith("Error") })
            return HandoverOutcome.StartFailed(started.trim())

        // The setup app is handled only when a stock launcher is being replaced. A non-null
        // outcome aborts before the SET_HOME intent is logged.
        if (stock != null) prepareSetupApp()?.let { return it }
        log.append(ActionRecord(clock(), Op.SET_HOME, ours, Phase.INTENT, before))
        // Home is set once while the stock launcher is still enabled, and once more after it is
        // disabled.
        setOurs(sdk)

        // Persistent or unreadable stock launchers are left enabled, and the handover continues
        // without disabling them.
        if (stock != null && !isPersistent(stock)) {
            // Save the undo list before disabling the stock launcher; roll back
            // if it can't be saved.
            if (!tv.run(Commands.mirror(listOf(stock))).let(Parse::lines).contains("ok"))
                return rollback(stock, sdk)
            log.append(ActionRecord(clock(), Op.DISABLE, stock, Phase.INTENT))
            tv.run(Commands.disable(stock))
            val off = stock in Parse.packages(tv.run(Commands.LIST_DISABLED))
            log.append(ActionRecord(clock(), Op.DISABLE, stock, if (off) Phase.DONE else Phase.FAILED))
            // Give the system time to settle the home role after the disable.
            sleep(15_000)
            // Set our home again now that the stock launcher is off.
            setOurs(sdk)
        }

        val afterOut = tv.run(Commands.RESOLVE_HOME)
        val resolved = Parse.component(afterOut)
        val resolvedPkg = resolved?.substringBefore('/')

        // When the resolver names us, confirm it by pressing HOME and reading
        // which package gets focus.
        val homeIsOurs = resolved == ours || resolvedPkg == ourPkg
        val opens = if (homeIsOurs) homeKeyOpens() else null
        // Success needs the resolver to name us and HOME not to open another package.
        if (homeIsOurs && (opens == null || opens == ourPkg)) {
            log.append(ActionRecord(clock(), Op.SET_HOME, ours, Phase.DONE, before))
            return HandoverOutcome.Done(stock)
        }

        // If the resolver named us but HOME opened another package, report that package. Otherwise
        // report the resolver's own answer.
        val observedHome = if (homeIsOurs) opens else resolved
        log.append(ActionRecord(clock(), Op.SET_HOME, ours, Phase.FAILED, before, "home is $observedHome"))
        val rollback = rollback(stock, sdk)
        // The setup app took the home seat.
        if (observedHome?.substringBefore('/') == Launchers.SETUPWRAITH) {
            return HandoverOutcome.SetupWraithTookHome(rollback is HandoverOutcome.RolledBack)
        }
        // No default home after the rollback: let the user choose.
        return if (rollback is HandoverOutcome.RolledBack && rollback.homeNow?.substringBefore('/') == "android") {
            HandoverOutcome.NeedsChoice(Parse.componentsIn(tv.run(
                Commands.QUERY_HOME)))
        } else rollback
    }

    private suspend fun prepareSetupApp(): HandoverOutcome? {
        val pkg = Launchers.SETUPWRAITH
        if (pkg !in Parse.componentsIn(tv.run(
            Commands.QUERY_HOME)))
            return null

        SetupWraithGuard.check(tv, onEthernet).let { state ->
            if (state != WraithCheck.Ok) return HandoverOutcome.SetupAppBlocked(state)
        }
        // Save the undo list before disabling.
        if (tv.run(Commands.mirror(listOf(pkg))).let(Parse::lines).contains("ok").not())
            return HandoverOutcome.SetupAppBlocked(WraithCheck.Unknown("couldn't save the undo list on the TV"))
        log.append(ActionRecord(clock(), Op.DISABLE, pkg, Phase.INTENT))
        tv.run(Commands.disable(pkg))
        val off = pkg in Parse.packages(tv.run(Commands.LIST_DISABLED))
        log.append(ActionRecord(clock(), Op.DISABLE, pkg, if (off) Phase.DONE else Phase.FAILED))
        if (!off) return HandoverOutcome.SetupAppBlocked(WraithCheck.Unknown("it didn't stay off"))
        wraithOffByUs = true
        // Give the TV a moment before the home seat moves.
        settle(2_000)
        return null
    }

    /** Opens Settings, presses HOME and returns the package that then has focus. */
    private suspend fun homeKeyOpens(): String? {
        // Starting from Settings means the focused package after HOME reflects where HOME actually
        // went, not a launcher that already had focus.
        tv.run(Commands.OPEN_SETTINGS)
        settle(1_500)
        tv.run(Commands.KEY_HOME)
        settle(2_500)
        return Parse.focusedPackage(tv.run(
            Commands.FOCUSED_APP))
    }

    private suspend fun setOurs(sdk: Int) {
        // The home role exists from API 29. Older TVs only get set-home-activity.
        if (sdk >= 29) tv.run(Commands.addHomeRole(ourPkg))
        tv.run(Commands.setHome(ours))
    }

    private suspend fun isPersistent(pkg: String): Boolean {
        // Unreadable flags count as persistent, so a launcher is never
        // disabled on a guess.
        val own = Parse.flags(tv.run(Commands.flags(listOf(pkg)))).get(pkg).orEmpty()
        return own.isEmpty() || "PERSISTENT" in own
    }

    /** Best-effort undo: re-enable the stock launcher and make it home again.
     *  When that fails, the outcome carries the commands to do it by hand. */
    private suspend fun rollback(stock: String?, sdk: Int): HandoverOutcome {
        // With no stock launcher, nothing was disabled here, because prepareSetupApp runs only
        // when stock is set. So the rollback just reports whatever home the TV now resolves.
        if (stock == null) {
            val restored = tv.run(Commands.RESOLVE_HOME)
            return HandoverOutcome.RolledBack(Parse.component(restored))
        }
        val wraith = Launchers.SETUPWRAITH
        // Re-enable the stock launcher and look up its home activity.
        tv.run(Commands.enable(stock))
        // The lookup happens after re-enabling, because a disabled package resolves no activity.
        // If it returns null, home is not set and the check below reports the failure.
        val back = Parse.component(tv.run(Commands.resolveHomeOf(stock)))
        // "Enabled" here means the package is absent from the disabled list.
        val enabled = stock !in Parse.packages(tv.run(Commands.LIST_DISABLED))
        if (enabled)
            log.append(ActionRecord(clock(), Op.ENABLE, stock, Phase.DONE, null, "rollback"))
        // Only re-enable the setup app if this handover disabled it, and drop
        // its undo entry once it is really back on.
        if (wraithOffByUs) {
            tv.run(Commands.enable(wraith))
            // If the setup app is still listed as disabled, wraithOffByUs stays true and its undo
            // entry is kept.
            if (wraith !in Parse.packages(tv.run(Commands.LIST_DISABLED))) {
                log.append(ActionRecord(clock(), Op.ENABLE, wraith, Phase.DONE, null, "rollback"))
                tv.run(Commands.unmirror(wraith))
                wraithOffByUs = false
            }
        }
        if (back != null) {
            if (sdk >= 29) tv.run(Commands.addHomeRole(stock))
            tv.run(Commands.setHome(back))
        }
        val after = Parse.component(tv.run(Commands.RESOLVE_HOME))
        // Only the package is compared, so any home activity of the stock launcher counts as
        // restored.
        if (after?.substringBefore('/') == stock) {
            log.append(ActionRecord(clock(), Op.SET_HOME, after, Phase.DONE, null, "rollback"))
            return HandoverOutcome.RolledBack(after)
        }
        return HandoverOutcome.RollbackFailed(after, listOf(
            Commands.enable(stock),
            "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME $stock",
            "cmd package set-home-activity --user 0 <component printed above>",
        ))
    }
}
