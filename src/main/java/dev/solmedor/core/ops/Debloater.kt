package dev.solmedor.core.ops

import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.lists.PackageName
import dev.solmedor.core.lists.Protected
import kotlinx.coroutines.delay

/**
 * Turns off or uninstalls TV apps in batches.
 *
 * Order matters: the list is checked and the current app state is read BEFORE anything is
 * written to the log. Each change is logged as an intent before its command is sent, and it
 * is logged as done only after the TV's own package list confirms it. If the connection
 * drops partway through, run() is called again and pending changes are confirmed from the
 * log instead of being done twice.
 */
class Debloater(
    private val tv: TvShell,
    private val log: ActionLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val awaitSave: suspend (Long) -> Unit = { delay(it) },
    private val batchSize: Int = 5,
) {
    suspend fun run(
        pkgs: List<String>,
        liveProtected: Set<String> = emptySet(),
        listKeep: Set<String> = emptySet(),
        onResult: (PkgResult) -> Unit = {},
        remove: Set<String> = emptySet(),
    ): DebloatOutcome {
        val results = mutableListOf<PkgResult>()
        // Every result is both kept for the outcome and passed straight to onResult, in the same
        // order.
        fun emit(r: PkgResult) { results += r; onResult(r) }

        try {
            val valid = mutableListOf<String>()
            for (p in pkgs.distinct()) {
                val skip = when {
                    !PackageName.isValid(p) -> "not a package name"
                    Launchers.isHomeApp(p) -> "home screen app, handled by the home screen step"
                    else -> Protected.reason(p, liveProtected, listKeep)
                }
                if (skip != null) emit(PkgResult.Skipped(p, skip)) else valid += p
            }
            // When nothing passes the checks, the TV is never contacted and the log is never
            // written.
            if (valid.isEmpty()) return DebloatOutcome.Finished(results)

            // Inventory first. Nothing is written to the log before this succeeds.
            val installed = Parse.packages(tv.run(Commands.LIST_PACKAGES))
            val disabledNow = Parse.packages(tv.run(Commands.LIST_DISABLED))
            // Flags are read only for valid packages that are installed, since the others need no
            // state check.
            val states = Parse.flags(tv.run(Commands.flags(valid.filter { it in installed })))
            // Read only when something in the list is to be removed.
            val thirdParty = if (remove.any { it in valid }) {
                Parse.packages(tv.run(Commands.LIST_USER_APPS))
            } else {
                emptySet()
            }

            // Changes that were started in an earlier run but not confirmed yet.
            val all = log.records()
            val pendingOff = all.pendingDisables()
            val pendingGone = all.pendingRemoves()

            val actionable = mutableListOf<String>()
            for (p in valid) {
                when {
                    // A pending removal whose app is gone now: the earlier run succeeded.
                    p in remove && p !in installed && p in pendingGone -> {
                        log.append(ActionRecord(clock(), Op.REMOVE, p, Phase.DONE, detail = "confirmed after reconnect"))
                        emit(PkgResult.Removed(p))
                    }
                    p !in installed -> emit(PkgResult.NotInstalled(p))

                    // This is checked before the disable state, so an app that is already off but
                    // listed in remove is still uninstalled.
                    p in remove -> {
                        // Always-running apps are never touched.
                        val flags = states[p] ?: ""
                        if ("PERSISTENT" in flags) {
                            emit(PkgResult.Skipped(p, "always-running system app"))
                        } else {
                            actionable += p
                        }
                    }

                    // A pending disable that the disable state confirms: done.
                    p in disabledNow && p in pendingOff -> {
                        log.append(
                            ActionRecord(
                                clock(), Op.DISABLE, p, Phase.DONE,
                                detail = "confirmed after reconnect",
                            ),
                        )
                        emit(PkgResult.Disabled(p))
                    }
                    p in disabledNow -> emit(PkgResult.AlreadyOff(p))
                    else -> {
                        val flags = states[p] ?: ""
                        if ("PERSISTENT" in flags) {
                            emit(PkgResult.Skipped(p, "always-running system app"))
                        } else {
                            actionable += p
                        }
                    }
                }
            }

            // Removals in a chunk run before its disables. chunked needs batchSize > 0 and throws
            // otherwise. For example, 12 packages with size 5 give batches of 5, 5 and 2.
            for (chunk in actionable.chunked(batchSize)) {
                val toDisable = chunk.filter { p -> p !in remove }
                val toRemove = chunk.filter { p -> p in remove }
                // Only removed packages that aren't third-party get a copy in the undo list.
                // Third-party removals are tagged "owner app" instead.
                val toMirror = toRemove.filter { p -> p !in thirdParty }

                // The undo list is saved on the TV before anything in the batch is changed.
                var undoSaved = true
                if (toDisable.isNotEmpty()) {
                    // The undo list counts as saved only when some output line is exactly "ok".
                    // Any other answer stops the run before this batch changes anything.
                    undoSaved = Parse.lines(tv.run(Commands.mirror(toDisable))).contains("ok")
                }
                if (undoSaved && toMirror.isNotEmpty()) {
                    undoSaved = Parse.lines(tv.run(Commands.mirrorRemoved(toMirror))).contains("ok")
                }
                if (!undoSaved) {
                    return DebloatOutcome.Stopped(
                        results,
                        "Couldn't save the undo list on the TV, so nothing more was changed.",
                    )
                }

                for (p in toRemove) {
                    // The intent is written before the command is sent, so a lost connection
                    // can be resolved against the TV on the next run.
                    val preDetail = if (p in thirdParty) OWNER_APP else null
                    log.append(ActionRecord(clock(), Op.REMOVE, p, Phase.INTENT, detail = preDetail))
                    val out = tv.run(Commands.removeForUser(p))
                    if ("Success" !in out) {
                        log.append(
                            ActionRecord(clock(), Op.REMOVE, p, Phase.FAILED, detail = preDetail ?: out.take(300)),
                        )
                        val detail = Parse.lines(out).firstOrNull()
                        // This shows the first output line, or "no answer" when the TV printed
                        // nothing.
                        emit(PkgResult.Failed(p, detail ?: "no answer"))
                        return DebloatOutcome.Stopped(
                            results,
                            "The TV refused to uninstall $p. Nothing else was changed.",
                        )
                    }
                }

                // A removal counts only once the package list no longer shows the app.
                if (toRemove.isNotEmpty()) {
                    // Removals are confirmed with a single package list read taken after every
                    // removal in the batch has been sent.
                    val installedAfter = Parse.packages(tv.run(Commands.LIST_PACKAGES))
                    for (p in toRemove) {
                        val detail = if (p in thirdParty) OWNER_APP else null
                        if (p in installedAfter) {
                            log.append(
                                ActionRecord(clock(), Op.REMOVE, p, Phase.FAILED, detail = detail ?: "still installed"),
                            )
                            emit(PkgResult.Failed(p, "still installed after the command"))
                            return DebloatOutcome.Stopped(
                                results,
                                "$p is still there. Nothing else was changed.",
                            )
                        }
                        log.append(ActionRecord(clock(), Op.REMOVE, p, Phase.DONE, detail = detail))
                        emit(PkgResult.Removed(p, p in thirdParty))
                    }
                }

                if (toDisable.isNotEmpty()) {
                    for (p in toDisable) {
                        // The intent is written before the command is sent, so a lost
                        // connection can show "maybe disabled" instead of guessing "not".
                        log.append(ActionRecord(clock(), Op.DISABLE, p, Phase.INTENT))
                        val out = tv.run(Commands.disable(p))
                        when {
                            // Confirmed below from the disable state.
                            "new state: disabled" in out -> {}

                            "Unknown package" in out || "not found" in out -> {
                                log.append(ActionRecord(clock(), Op.DISABLE, p, Phase.FAILED, detail = "not installed"))
                                emit(PkgResult.NotInstalled(p))
                            }

                            else -> {
                                // The disable was rejected: record the TV's answer and stop
                                // the whole run.
                                log.append(
                                    ActionRecord(clock(), Op.DISABLE, p, Phase.FAILED, detail = out.take(300)),
                                )
                                val detail = Parse.lines(out).firstOrNull()
                                emit(PkgResult.Failed(p, detail ?: "no answer"))
                                return DebloatOutcome.Stopped(
                                    results,
                                    "The TV refused to turn off $p. Nothing else was changed.",
                                )
                            }
                        }
                    }

                    // A disable counts only once the disable state shows it.
                    val disabledAfter = Parse.packages(tv.run(Commands.LIST_DISABLED))
                    for (p in toDisable) {
                        // Only packages already reported "not installed" earlier in this batch are
                        // skipped here. The list is de-duplicated, so no earlier result can share
                        // a name.
                        if (results.any { it.pkg == p }) continue
                        if (p !in disabledAfter) {
                            log.append(ActionRecord(clock(), Op.DISABLE, p, Phase.FAILED, detail = "still enabled"))
                            emit(PkgResult.Failed(p, "still on after the command"))
                            return DebloatOutcome.Stopped(
                                results,
                                "$p didn't stay off. Nothing else was changed.",
                            )
                        }
                        log.append(ActionRecord(clock(), Op.DISABLE, p, Phase.DONE))
                        emit(PkgResult.Disabled(p))
                    }
                }
            }

            // Give the TV time to save the changes before the run reports as finished.
            if (results.any { it is PkgResult.Disabled || it is PkgResult.Removed }) {
                // The wait happens only when something was disabled or removed in this run,
                // including changes confirmed after a reconnect.
                awaitSave(SAVE_WAIT_MS)
            }
            return DebloatOutcome.Finished(results)
        } catch (lost: TvConnectionLost) {
            // The results so far are returned as they are. INTENT records without a DONE stay in
            // the log, and the next run resolves them against the TV.
            return DebloatOutcome.Disconnected(results)
        } catch (output: UnexpectedOutput) {
            // The TV answered, but not in a shape the program recognises. Stop cleanly
            // instead of trusting that answer: nothing further is acted on, the records
            // already stored stay, and the user sees a plain-English reason.
            return DebloatOutcome.Stopped(
                results,
                "The TV gave an answer SolmeDor didn't expect, so it stopped. " +
                    "(${output.command})",
            )
        }
        // Any other exception propagates.
    }

    companion object {
        /** How long to wait after changes so the TV can save them. */
        const val SAVE_WAIT_MS = 15_000L
    }
}
