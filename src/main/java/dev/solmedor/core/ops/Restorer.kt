package dev.solmedor.core.ops

import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.Launchers

/**
 * Undoes what the action log and the on-device list files record: re-enables
 * packages we disabled, reinstalls packages we removed, puts changed settings back
 * and restores the original home app.
 *
 * Packages already in the desired state are skipped and logged as such
 * ("was not off", "was there").
 */
class Restorer(
    private val tv: TvShell,
    private val log: ActionLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** Disabled AND removed are both "off this device"; one restorer brings both back. */
    suspend fun run(onEnabled: (pkg: String) -> Unit = {}): RestoreOutcome {
        // Declared outside the try so a dropped connection can still report what came back.
        val restored = mutableListOf<String>()
        try {
            val records = log.records()

            // What we disabled: the log plus the list kept on the device.
            val mirror = Parse.mirror(
                tv.run(Commands.READ_MIRROR)
            ) ?: emptySet()
            // Set union, so a package in both the log and the on-device list is handled once.
            val disabled = (records.disabledByUs() + mirror).toList()
            val offBefore = Parse.packages(tv.run(Commands.LIST_DISABLED))
            for (pkg in disabled) {
                // Already enabled: logged as done but left out of restored, and not checked again
                // below.
                if (pkg !in offBefore) {
                    // Already on: nothing to do, but don't claim otherwise.
                    log.append(ActionRecord(clock(), Op.ENABLE, pkg, Phase.DONE, detail = "was not off"))
                    continue
                }
                log.append(ActionRecord(clock(), Op.ENABLE, pkg, Phase.INTENT))
                tv.run(Commands.enable(pkg))
            }
            // Confirm by what changed, not by the shell's exit.
            val offAfter = Parse.packages(tv.run(Commands.LIST_DISABLED))
            val failed = mutableListOf<String>()
            for (pkg in disabled.filter { it in offBefore }) {
                // Success means the package no longer shows in the disabled list; the enable
                // command's exit status is never read.
                if (pkg !in offAfter) {
                    log.append(ActionRecord(clock(), Op.ENABLE, pkg, Phase.DONE))
                    restored.add(pkg); onEnabled(pkg)
                } else {
                    log.append(ActionRecord(clock(), Op.ENABLE, pkg, Phase.FAILED, detail = "still off"))
                    failed.add(pkg)
                }
            }

            // Reinstall what we removed, before the home step.
            failed += reinstall(records, onEnabled = { restored.add(it); onEnabled(it) })

            // Stop before settings and home if any package didn't come back.
            if (failed.isNotEmpty()) return RestoreOutcome.Partial(restored, failed)

            // Settings we changed -> put back what they were (null -> delete).
            for ((key, old) in records.changedSettings()) {
                // Keys are "namespace/name"; limit 2 keeps later slashes in the name, e.g.
                // "secure/a/b" gives "secure" and "a/b".
                val (ns, k) = key.split('/', limit = 2)
                // A value logged as the text "null" counts as unset, so the setting is deleted
                // rather than written as "null".
                val cmd = if (old == null || old == "null") Settings.delete(ns, k) else Settings.put(ns, k, old)
                tv.run(cmd)
                log.append(ActionRecord(clock(), Op.SETTING, key, Phase.DONE, detail = "restored"))
            }

            // The home app — re-resolve by package, set dynamically, confirm.
            val homeOk = restoreHome(records)

            // Reached only when no package failed; a partial run keeps both lists on the device so
            // a later run can retry them.
            tv.run(Commands.CLEAR_MIRROR)
            tv.run(Commands.CLEAR_REMOVED)
            return RestoreOutcome.Done(restored, homeOk, records.ownerAppsRemoved().toList())
        } catch (lost: TvConnectionLost) {
            // Report what came back before the connection dropped.
            return RestoreOutcome.Disconnected(restored)
        }
    }

    /**
     * Brings back ONLY [pkgs]: reinstalls the ones we removed, then re-enables the
     * ones we disabled. Home apps are skipped.
     */
    suspend fun enableOnly(
        pkgs: Set<String>, onEnabled: (pkg: String) -> Unit = {},
    ): RestoreOutcome {
        val restored = mutableListOf<String>()
        try {
            val records = log.records()
            val mine = pkgs.filterNot { Launchers.isHomeApp(it) }.toSet()

            // Reinstall before enabling.
            val reinstalled = reinstall(records, only = mine, onEnabled = { restored.add(it); onEnabled(it) })

            // What we disabled: the log plus the list kept on the device.
            val mirror = Parse.mirror(
                tv.run(Commands.READ_MIRROR)
            ) ?: emptySet()
            val disabledNow = records.disabledByUs() + mirror
            // Packages just reinstalled are not enabled again in this call.
            val toEnable = pkgs.filter { it in disabledNow && !Launchers.isHomeApp(it) && it !in restored }
            if (toEnable.isEmpty()) {
                // reinstalled holds the packages still missing, so a non-empty list means a
                // partial result.
                return if (reinstalled.isEmpty()) RestoreOutcome.Done(restored, false)
                else RestoreOutcome.Partial(restored, reinstalled)
            }

            val offBefore = Parse.packages(tv.run(Commands.LIST_DISABLED))
            for (p in toEnable) {
                if (p !in offBefore) {
                    log.append(ActionRecord(clock(), Op.ENABLE, p, Phase.DONE, detail = "was not off"))
                    // Already on: drop it from the on-device list so later runs don't pick it up.
                    tv.run(Commands.unmirror(p))
                } else {
                    log.append(ActionRecord(clock(), Op.ENABLE, p, Phase.INTENT))
                    tv.run(Commands.enable(p))
                }
            }
            val offAfter = Parse.packages(tv.run(Commands.LIST_DISABLED))
            val failed = mutableListOf<String>()
            for (p in toEnable.filter { it in offBefore }) {
                if (p !in offAfter) {
                    log.append(ActionRecord(clock(), Op.ENABLE, p, Phase.DONE))
                    // Removed from the on-device list only once confirmed; failures stay listed.
                    tv.run(Commands.unmirror(p))
                    restored.add(p); onEnabled(p)
                } else {
                    log.append(ActionRecord(clock(), Op.ENABLE, p, Phase.FAILED, detail = "still off"))
                    failed.add(p)
                }
            }
            failed += reinstalled
            return if (failed.isEmpty()) RestoreOutcome.Done(restored, false)
            else RestoreOutcome.Partial(restored, failed)
        } catch (lost: TvConnectionLost) {
            return RestoreOutcome.Disconnected(restored)
        }
    }

    /** Reinstalls the packages we removed (only those in [only], if given) with
     *  install-existing; returns the ones still missing afterwards. */
    private suspend fun reinstall(
        records: List<ActionRecord>,
        only: Set<String>? = null,
        onEnabled: (String) -> Unit,
    ): List<String> {
        val mirror = Parse.mirror(tv.run(
            Commands.READ_REMOVED
        )) ?: emptySet()
        val candidates = (records.removedByUs() + mirror)
            .minus(records.ownerAppsRemoved()) // owner apps are left out
            .filter { only == null || it in only }
        // Nothing to reinstall: no package listing is fetched.
        if (candidates.isEmpty()) return emptyList()
        val before = Parse.packages(tv.run(Commands.LIST_PACKAGES))
        for (pkg in candidates) {
            if (pkg in before) { // already installed: nothing to do
                log.append(ActionRecord(clock(), Op.REINSTALL, pkg, Phase.DONE, detail = "was there"))
                continue
            }
            log.append(ActionRecord(clock(), Op.REINSTALL, pkg, Phase.INTENT))
            tv.run(Commands.installExisting(pkg))
        }
        val after = Parse.packages(tv.run(Commands.LIST_PACKAGES))
        // Packages already installed before were logged above and are never reported as failed.
        val missing = candidates.filter { it !in before }
        val failed = mutableListOf<String>()
        for (pkg in missing) {
            if (pkg in after) {
                log.append(ActionRecord(clock(), Op.REINSTALL, pkg, Phase.DONE))
                // Only targeted restores edit the removed list per package; a full run deletes the
                // whole file at the end.
                if (only != null) tv.run(Commands.unmirrorRemoved(pkg))
                onEnabled(pkg)
            } else {
                log.append(ActionRecord(clock(), Op.REINSTALL, pkg, Phase.FAILED, detail = "still missing"))
                failed.add(pkg)
            }
        }
        return failed
    }

    private suspend fun restoreHome(records: List<ActionRecord>): Boolean {
        // No original home in the log: report failure without touching the launcher.
        val original = records.originalHome() ?: return false
        // The stored component is "package/activity"; only the package part is compared later.
        val pkg = original.substringBefore('/')

        // Resolve the package's current home activity; fall back to the stored component.
        val resolved = Parse.component(tv.run(Commands.resolveHomeOf(pkg))) ?: original
        // On API 29+ also grant the home role.
        if (sdk() >= 29) tv.run(Commands.addHomeRole(pkg))
        tv.run(Commands.setHome(resolved))
        log.append(ActionRecord(clock(), Op.SET_HOME, resolved, Phase.DONE, detail = "restored"))

        // Confirm the OUTCOME — not the shell's exit code.
        val now = Parse.component(
            tv.run(Commands.RESOLVE_HOME)
        )?.substringBefore('/')
        // If another package still answers HOME, stop here so the launchers we installed stay and
        // the device keeps a home app.
        if (now != pkg) return false

        // The original home answers again, so the launchers we installed can come off.
        for (app in HomeApp.entries) {
            if (records.launcherInstalledByUs(app.pkg)) {
                log.append(ActionRecord(clock(), Op.UNINSTALL, app.pkg, Phase.INTENT))
                val out = tv.run(Commands.uninstall(app.pkg))
                // Judged by "Success" in the output; the note keeps at most 200 characters of it.
                val phase = if (out.contains("Success")) Phase.DONE else Phase.FAILED
                log.append(ActionRecord(clock(), Op.UNINSTALL, app.pkg, phase, detail = out.take(200)))
            }
        }

        // Bring the screen back onto the restored launcher.
        tv.run(Commands.KEY_HOME)
        return true
    }

    private suspend fun sdk(): Int =
        tv.run("getprop ro.build.version.sdk").trim().toIntOrNull() ?: 0
}
