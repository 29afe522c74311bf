package dev.solmedor.core.ops

import dev.solmedor.core.lists.Launchers

/**
 * Decides whether Google TV's setup app may be turned off. Checked in this order, so the user
 * is only told to confirm Ethernet when nothing else stands in the way: first setup finished,
 * not persistent, and the saved Wi-Fi not its own (not asked on Ethernet).
 */
object SetupWraithGuard {
    suspend fun check(tv: TvShell, onEthernet: Boolean): WraithCheck {
        val pkg = Launchers.SETUPWRAITH
        if (tv.run(Commands.PROVISIONED).trim() != "1" || tv.run(Commands.SETUP_COMPLETE).trim() != "1") {
            return WraithCheck.SetupIncomplete
        }
        val flags = Parse.flags(tv.run(Commands.flags(listOf(pkg))))[pkg].orEmpty()
        if (flags.isEmpty()) return WraithCheck.Unknown("couldn't read its flags")
        if ("PERSISTENT" in flags) return WraithCheck.Persistent
        if (!onEthernet) {
            val owners = Parse.wifiOwners(tv.run(Commands.WIFI_OWNERS))
            if (owners.isEmpty()) return WraithCheck.Unknown("couldn't read who owns the Wi-Fi")
            if (pkg in owners) return WraithCheck.OwnsWifi
        }
        return WraithCheck.Ok
    }
}
