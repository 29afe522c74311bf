package dev.solmedor.core.ops

/** The record of what SolmeDor did to one TV. [records] are in append order. */
interface ActionLog {
    fun records(): List<ActionRecord>

    fun append(record: ActionRecord)
}

/** Detail marking a removal of the owner app. */
const val OWNER_APP = "owner app"

/**
 * Packages this tool has disabled and has not seen turned back on.
 *
 * A DISABLE counts from its INTENT. A FAILED one falls back to whether an
 * earlier DISABLE for the same package was confirmed DONE.
 */
fun List<ActionRecord>.disabledByUs(): Set<String> {
    // Insertion order keeps the result in first-seen package order.
    val state = LinkedHashMap<String, Boolean>()
    val confirmed = LinkedHashMap<String, Boolean>()
    for (r in this) {
        when {
            // INTENT counts as disabled before any outcome, so a run cut short mid-disable still
            // shows up.
            r.op == Op.DISABLE && r.phase == Phase.INTENT -> state[r.target] = true
            r.op == Op.DISABLE && r.phase == Phase.DONE -> {
                state[r.target] = true
                confirmed[r.target] = true
            }
            // Reverts to the last confirmed state. INTENT, FAILED gives false; DONE, INTENT,
            // FAILED stays true; DONE, ENABLE DONE, INTENT, FAILED gives false.
            r.op == Op.DISABLE && r.phase == Phase.FAILED -> state[r.target] = confirmed[r.target] ?: false
            // Clearing confirmed too stops a later failed disable from reviving this package.
            r.op == Op.ENABLE && r.phase == Phase.DONE -> {
                state[r.target] = false
                confirmed[r.target] = false
            }
        }
    }
    return state.filterValues { it }.keys
}

/**
 * Packages this tool has removed and has not seen reinstalled.
 *
 * Same rules as [disabledByUs]; a removal of the owner app drops the package
 * from tracking altogether.
 */
fun List<ActionRecord>.removedByUs(): Set<String> {
    val state = LinkedHashMap<String, Boolean>()
    val confirmed = LinkedHashMap<String, Boolean>()
    for (r in this) {
        when {
            // This branch must come before the phase checks, so an owner-app removal of any phase
            // untracks the package. confirmed is left untouched.
            r.op == Op.REMOVE && r.detail == OWNER_APP -> state.remove(r.target)
            r.op == Op.REMOVE && r.phase == Phase.INTENT -> state[r.target] = true
            r.op == Op.REMOVE && r.phase == Phase.DONE -> {
                state[r.target] = true
                confirmed[r.target] = true
            }
            r.op == Op.REMOVE && r.phase == Phase.FAILED -> state[r.target] = confirmed[r.target] ?: false
            r.op == Op.REINSTALL && r.phase == Phase.DONE -> {
                state[r.target] = false
                confirmed[r.target] = false
            }
        }
    }
    return state.filterValues { it }.keys
}

/** Everything this tool has turned off, by disabling or removing. */
fun List<ActionRecord>.offByUs(): Set<String> = disabledByUs() + removedByUs()

/** Packages removed as the owner app, confirmed DONE. */
fun List<ActionRecord>.ownerAppsRemoved(): Set<String> =
    filter { it.op == Op.REMOVE && it.detail == OWNER_APP && it.phase == Phase.DONE }.map { it.target }.toSet()

/** Removals whose INTENT was logged with no later REMOVE line for the package. */
fun List<ActionRecord>.pendingRemoves(): Set<String> {
    val set = LinkedHashSet<String>()
    for (r in this) {
        if (r.op == Op.REMOVE) {
            // Any REMOVE line that isn't INTENT, DONE or FAILED, owner-app or not, ends the
            // pending state. A new INTENT re-adds it at the end.
            if (r.phase == Phase.INTENT) set.add(r.target) else set.remove(r.target)
        }
    }
    return set
}

/** Disables whose INTENT was logged with no later DISABLE line for the package. */
fun List<ActionRecord>.pendingDisables(): Set<String> {
    val set = LinkedHashSet<String>()
    for (r in this) {
        if (r.op == Op.DISABLE) {
            if (r.phase == Phase.INTENT) set.add(r.target) else set.remove(r.target)
        }
    }
    return set
}

/** The home app in place before the first non-failed home change, if recorded. */
fun List<ActionRecord>.originalHome(): String? =
    firstOrNull { it.op == Op.SET_HOME && it.phase != Phase.FAILED && it.before != null }?.before

/** Whether the last completed INSTALL/UNINSTALL of [pkg] was an install. */
fun List<ActionRecord>.launcherInstalledByUs(pkg: String): Boolean {
    var installed = false
    // INTENT and FAILED lines are ignored. A package with no DONE lines counts as not installed.
    for (r in this) {
        if (r.target == pkg) {
            if (r.op == Op.INSTALL && r.phase == Phase.DONE) {
                installed = true
            } else if (r.op == Op.UNINSTALL && r.phase == Phase.DONE) {
                installed = false
            }
        }
    }
    return installed
}

/** Each changed setting mapped to its value before the first non-failed change. */
fun List<ActionRecord>.changedSettings(): Map<String, String?> {
    val map = LinkedHashMap<String, String?>()
    for (r in this) {
        if (r.op == Op.SETTING && r.phase != Phase.FAILED) {
            // containsKey rather than a null check, so an original null value is kept and later
            // records never overwrite it.
            if (!map.containsKey(r.target)) {
                map[r.target] = r.before
            }
        }
    }
    return map
}
