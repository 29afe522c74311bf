package dev.solmedor.core.ops

/**
 * The system Private-DNS override (`global/private_dns_mode` plus the resolver hostname in
 * `global/private_dns_specifier`).
 *
 * Turn-on records the PRE-state (mode + hostname, each null when it was unset) BEFORE
 * writing, so undo restores null by deleting the key. `private_dns_mode` is API 28+.
 *
 * Every command rides [TvShell]: [Settings] command builders plus [ActionLog] for the
 * bookkeeping.
 */
class PrivateDns(
    private val tv: TvShell,
    private val log: ActionLog,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Current override state. */
    suspend fun read(): DnsState {
        // A value cannot be blank or the literal string "null".
        fun clean(raw: String): String? = raw.trim().takeIf { it.isNotEmpty() && it != "null" }

        return DnsState(
            mode = clean(tv.run(Settings.get("global", MODE))),
            host = clean(tv.run(Settings.get("global", SPECIFIER))),
        )
    }

    /** Turn the blocklist on, remembering the pre-state for [turnOff]. */
    suspend fun turnOn(provider: AdBlockProvider): DnsState {
        val before = read()
        remember(MODE_KEY, before.mode)
        remember(SPECIFIER_KEY, before.host)
        // The hostname is written before the mode, so the mode never switches to "hostname" while
        // the old or missing specifier is still in place.
        tv.run(Settings.put("global", SPECIFIER, provider.host))
        tv.run(Settings.put("global", MODE, "hostname"))
        val after = read()
        // Success means the re-read state maps back to the requested provider, not merely that
        // both commands ran.
        val ok = after.provider == provider
        // Only the mode key gets a DONE or FAILED record; the specifier keeps just its INTENT
        // entry.
        log.append(
            ActionRecord(
                clock(),
                Op.SETTING,
                MODE_KEY,
                if (ok) Phase.DONE else Phase.FAILED,
                before.mode,
                provider.host,
            ),
        )
        // undo() works from the logged SETTING records, not from the local `before`.
        if (!ok) {
            undo() // best-effort restore of what we found; the failure is logged
        }
        // On failure re-read so the caller sees what actually stuck.
        return if (ok) after else read()
    }

    /** Turn the blocklist off, restoring whatever pre-state was recorded (or unset). */
    suspend fun turnOff(): DnsState {
        undo()
        return read()
    }

    /**
     * Replay the SETTING records from the log: restore each key to its pre-state. `null` in a
     * before position means the key was unset, so delete rather than write "null".
     */
    private suspend fun undo() {
        val undoing = log.records().changedSettings()
        for (key in listOf(SPECIFIER_KEY, MODE_KEY)) {
            if (key !in undoing) continue
            val before = undoing[key]
            // This splits at the first '/' only, e.g. "global/private_dns_mode" gives ("global",
            // "private_dns_mode").
            val (ns, name) = key.split('/', limit = 2)
            tv.run(
                if (before == null || before == "null") {
                    Settings.delete(ns, name)
                } else {
                    Settings.put(ns, name, before)
                },
            )
        }
        // An unset pre-mode is additionally written as an explicit "off".
        if (MODE_KEY in undoing && undoing[MODE_KEY] == null) {
            tv.run(Settings.put("global", MODE, "off"))
        }
    }

    /** Stamp the pre-state BEFORE the write lands. */
    private fun remember(setting: String, before: String?) =
        log.append(ActionRecord(clock(), Op.SETTING, setting, Phase.INTENT, before, null))

    companion object {
        const val MIN_SDK = 28
        private const val MODE = "private_dns_mode"
        private const val SPECIFIER = "private_dns_specifier"
        private const val MODE_KEY = "global/private_dns_mode"
        private const val SPECIFIER_KEY = "global/private_dns_specifier"
    }
}
