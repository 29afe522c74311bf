package dev.solmedor.core.ops

/** Reads the TV's state: who it is, its packages, home and what it is using right now. */
object TvReader {
    /** The `ro.*` keys read one at a time when a plain `getprop` answers nothing. */
    private val PROP_KEYS = listOf(
        "ro.product.model", "ro.product.device", "ro.product.name", "ro.product.brand",
        "ro.product.manufacturer", "ro.build.version.sdk", "ro.build.version.release", "ro.serialno",
    )

    suspend fun snapshot(tv: TvShell): TvSnapshot {
        val props = Parse.props(tv.run(Commands.GETPROP)).ifEmpty {
            PROP_KEYS.associateWith { tv.run("getprop $it").trim() }.filterValues { it.isNotEmpty() }
        }
        val installed = Parse.packages(tv.run(Commands.LIST_PACKAGES))
        val disabled = Parse.packages(tv.run(Commands.LIST_DISABLED))
        val live = Parse.ownerPackages(
            tv.run(Commands.A11Y_SERVICES),
            tv.run(Commands.DEFAULT_IME),
            tv.run(Commands.ENABLED_IMES),
            tv.run(Commands.TV_INPUTS),
        ) + Parse.wifiOwners(tv.run(Commands.WIFI_OWNERS))
        return TvSnapshot(
            info = Parse.tvInfo(props),
            installed = installed,
            disabled = disabled,
            liveProtected = live,
            home = Parse.component(tv.run(Commands.RESOLVE_HOME)),
            memAvailableKb = Parse.memAvailableKb(tv.run(Commands.MEMINFO)),
        )
    }

    /** A fresh read of the package lists, taken right before anything is changed. */
    suspend fun backup(tv: TvShell, snap: TvSnapshot, takenAt: Long): Backup = Backup(
        serial = snap.info.serial,
        takenAt = takenAt,
        packages = Parse.packages(tv.run(Commands.LIST_PACKAGES)).sorted(),
        disabled = Parse.packages(tv.run(Commands.LIST_DISABLED)).sorted(),
    )
}
