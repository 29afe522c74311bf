/*
 * Writes trace lines through one Trace and exports through a second Trace on the same folder, so
 * the export works from what was persisted. The export must drop the serials it is given in any
 * letter case, addresses, Wi-Fi names and getprop serials, including inside the extra sections,
 * while keeping the text around them.
 */
package dev.solmedor.app.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TraceTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun exportKeepsTheLogButNoSerialsAddressesOrWifiNames() {
        val trace = Trace(tmp.root)
        trace.line("connect 192.168.1.23:5555 serial ABC123XYZ")
        trace.log("$ dumpsys wifi\nmWifiInfo SSID: \"Home Net\", BSSID: 02:00:00:00:00:00, IP: fe80::1c2:3ff:fe4d:5e6f%wlan0")
        trace.line("tv 65C805 sdk 30, app v2.8.1")
        trace.log("$ getprop\n[ro.boot.serialno]: [TCL9NEVERHANDED]\n[ro.serialno]: [TCL9NEVERHANDED]")
        // A later run exports what the earlier one wrote.
        val out = Trace(tmp.root).export(
            "SolmeDor 0.9.0\nTV: abc123xyz",
            mapOf("actions" to "1700000000000 DISABLE DONE com.tcl.x ssid=Cafe_5G"),
            listOf("ABC123XYZ", ""),
        )
        for (gone in listOf("192.168", "ABC123XYZ", "abc123xyz", "Home Net", "fe80", "Cafe_5G", "TCL9NEVERHANDED")) assertFalse(gone, gone in out)
        // An address becomes <ip> with its port left in place, and each extra section gets a "---
        // name ---" header.
        for (kept in listOf("SolmeDor 0.9.0", "sdk 30, app v2.8.1", "--- actions ---", "DISABLE DONE com.tcl.x", "<ip>:5555")) assertTrue(kept, kept in out)
        // Each written line is prefixed with a timestamp shaped dd-dd dd:dd:dd.ddd.
        assertTrue(Regex("""\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} tv 65C805""").containsMatchIn(out))
    }
}
