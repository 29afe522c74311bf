/*
 * Drives MainActivity through its Compose screens on Robolectric with the demo backend, checking
 * both what the screens show and what reached the FakeTv. Every test first walks to the Hub with
 * toHub; vm and tv then look up the activity's WizardViewModel and the FakeTv behind its
 * DemoBackend. Waits go through until, which alternates Compose idling with simulated main-looper
 * time so that work the app schedules with delays gets to run. tap, await and desc are built on it
 * and match screen text or content descriptions.
 */
package dev.solmedor.app.jobs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import dev.solmedor.app.MainActivity
import dev.solmedor.app.WizardViewModel
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.core.testing.FakeTv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import java.time.Duration

/** Remote, send files, check, space, block ads and apps from the Hub, through the screens, against the demo TV. */
@RunWith(RobolectricTestRunner::class)
class HubJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is looked up on every use from the activity, so it is the same ViewModel the screens
     * use. The DemoBackend cast relies on the demo TV having been chosen.
     */
    private val vm get() = ViewModelProvider(rule.activity)[WizardViewModel::class.java]
    private val tv: FakeTv get() = (vm.backend as DemoBackend).tv

    /**
     * Runs before each test, sending the update check to a loopback address rather than a release
     * server.
     */
    @Before fun noUpdates() { System.setProperty("solmedor.update.url", "http://127.0.0.1:9/releases") }

    @Test
    fun remote() {
        toHub()
        tap("Remote")
        await("Netflix")
        // The first node described as "Up" is the D-pad's up key. Together with the Home tap and
        // the touchpad tap, it gives the first three keys asserted below: DPAD_UP, HOME,
        // DPAD_CENTER.
        described("Up").onFirst().performClick()
        tap("Home")
        val pad = rule.onNodeWithText("Touchpad: swipe to move, tap for OK").performScrollTo()
        pad.performTouchInput { click(center) }
        // This is a 160 px drag to the right in two moves, from which the assertion expects at
        // least two DPAD_RIGHT.
        pad.performTouchInput { down(center); moveBy(Offset(60f, 0f)); moveBy(Offset(100f, 0f)); up() }
        val vol = rule.onNodeWithText("Vol +").performScrollTo()
        vol.performTouchInput { down(center) }
        // Vol + is held for 700 ms of the Compose clock, which must repeat it to three or more
        // VOLUME_UP.
        rule.mainClock.advanceTimeBy(700)
        vol.performTouchInput { up() }
        // A volume-down key on the phone's own activity must reach the TV as VOLUME_DOWN.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        rule.onNode(hasSetTextAction()).performTextInput("hi tv")
        tap("Send text")
        tap("Netflix")
        // Waits for both the app launch and the typed text, since each arrives at the TV on its
        // own.
        until { "com.netflix.ninja/.MainActivity" in tv.launched && tv.typed.isNotEmpty() }
        assertEquals(listOf("hi tv"), tv.typed)
        val keys = tv.keys.map { it.removePrefix("KEYCODE_") }
        assertEquals(listOf("DPAD_UP", "HOME", "DPAD_CENTER"), keys.take(3))
        // The swipe moves right, the held Vol + repeats, the phone's volume key presses the TV's.
        assertTrue("$keys", keys.count { it == "DPAD_RIGHT" } >= 2 && keys.count { it == "VOLUME_UP" } >= 3 && "VOLUME_DOWN" in keys)
        // Pins TV Settings, moves it up and unpins one app; the pinned list then starts with TV
        // Settings and keeps the remaining pin after it.
        tap("Edit my apps")
        desc("Pin TV Settings")
        desc("Move TV Settings up")
        desc("Unpin Netflix")
        // The unpin has taken effect once that app offers "Pin" again.
        until { described("Pin Netflix").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("com.android.tv.settings", "com.google.android.youtube.tv"), vm.ui.value.remote.pinned)
    }

    @Test
    fun sendFiles() {
        toHub()
        tap("Send files")
        await("7.6 GB free on the TV")
        val photo = ByteArray(3000) { it.toByte() }
        // Each picked file gets a content Uri that serves its bytes plus its name and size.
        val a = picked("holiday.jpg", photo)
        val b = picked("notes.txt", "hello".toByteArray())
        tap("Choose files")
        // The picker answers as the system's would: the picked documents' content Uris.
        val shadow = shadowOf(rule.activity)
        // A multi-select result carries the two Uris as ClipData items, not as data.
        val result = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        // After Cancel, one file reads "Skipped"; only holiday.jpg is pushed in the end.
        tap("Cancel")
        await("Skipped")
        // The TV drops every push: the file fails and offers a retry.
        await("Didn't send. Check the TV is on.", meanwhile = { tv.dropOnPrefix = "push " })
        tv.dropOnPrefix = null
        tap("Try again")
        await("Saved as holiday.jpg")
        // Files land under the TV's Download/SolmeDor folder under their own names.
        assertEquals(listOf("/sdcard/Download/SolmeDor/holiday.jpg"), tv.pushed.keys.toList())
        assertEquals(photo.toList(), tv.pushed.values.single().toList())
        // The sent count equals the 3000 bytes of the photo.
        assertEquals(3000L, vm.ui.value.files.items[0].sent)
    }

    @Test
    fun check() {
        toHub()
        // Marks three packages off on the fake TV and in the TV's own disabled.txt record; one of
        // them is set to come back on at reboot.
        val off = listOf("com.google.android.katniss", "com.tcl.guard", "com.tcl.ttvs")
        tv.disabled += off
        tv.files["/data/local/tmp/solmedor/disabled.txt"] = off.joinToString("") { "$it\n" }
        tv.reEnableOnReboot += "com.tcl.ttvs"
        tap("Check my TV")
        await("3 still off", "All tidy", "Remote features are off")
        tap("Restart the TV and check")
        // After one reboot, the package set to re-enable shows as switched back on and needing to
        // be turned off again.
        await("1 app to turn off", "Switched back on")
        assertEquals(1, tv.reboots)
        tap("Turn these off again")
        await("Tidy again: 1 app turned off.")
        assertTrue("com.tcl.ttvs" in tv.disabled)
        await("Check again")
        // "Turn on" brings back the package the remote-features notice refers to, which the until
        // below confirms against tv.disabled.
        tap("Turn on")
        until { "com.google.android.katniss" !in tv.disabled && !has("Remote features are off") && has("Check again") }
        tap("Check again")
        // Three minus the package turned back on leaves two still off.
        await("2 still off")
        // A new check must clear the earlier "Tidy again" message.
        assertTrue(!has("Tidy again: 1 app turned off."))
    }

    @Test
    fun space() {
        toHub()
        tap("Free up space")
        await("5.7 GB free of 9.8 GB", "Caches: about 269 MB", "Biggest caches")
        tap("Clear all caches")
        // Clearing caches trims them once on the fake TV and raises the free space it reports.
        await("Freed 269 MB on your TV.", "5.9 GB free of 9.8 GB", "Caches: cleared")
        assertEquals(1, tv.cachesTrimmed)
    }

    @Test
    fun blockAds() {
        toHub()
        // The TV already has its own Private DNS, so the app must ask before replacing it.
        tv.settings["global/private_dns_mode"] = "hostname"
        tv.settings["global/private_dns_specifier"] = "dns.example.org"
        tap("Block ads")
        await("This TV already uses its own Private DNS (dns.example.org).")
        tap("Block ads and trackers")
        tap("Keep it")
        // "Keep it" closes the question and leaves the existing host untouched.
        until { !has("Replace the DNS this TV already uses?") }
        assertEquals("dns.example.org", tv.settings["global/private_dns_specifier"])
        tap("Use the family version")
        tap("Replace it")
        await("Ad blocking is on (AdGuard Family).")
        assertEquals("family.adguard-dns.com", tv.settings["global/private_dns_specifier"])
        tap("Turn off ad blocking")
        // Turning ad blocking off restores both the earlier mode and the earlier host.
        await("Ad blocking is off. Your TV's DNS is back as it was.")
        assertEquals("dns.example.org", tv.settings["global/private_dns_specifier"])
        assertEquals("hostname", tv.settings["global/private_dns_mode"])
    }

    @Test
    fun apps() {
        toHub()
        tap("Apps")
        await("com.tcl.channelplus")
        // TCL analytics' facts from the TV: its memory and its boot start.
        await("23 MB RAM", "Starts at boot")
        tap("com.tcl.channelplus")
        tap("Turn off")
        // "Turn off" disables the package, while "Uninstall for this TV" below removes it from the
        // installed set.
        await("is off. Turn it back on from Restore or the clean-up summary.")
        assertTrue("com.tcl.channelplus" in tv.disabled)
        tap("com.tcl.messagebox")
        tap("Uninstall for this TV")
        await("is uninstalled for this TV. Restore brings it back.")
        assertTrue("com.tcl.messagebox" !in tv.installed)
    }

    /** A document the system picker would hand back: its name, size and bytes. */
    private fun picked(name: String, bytes: ByteArray): Uri {
        val uri = Uri.parse("content://dev.solmedor.test.docs/$name")
        val resolver = shadowOf(rule.activity.contentResolver)
        // The input stream serves the bytes for openInputStream. The cursor answers name and size
        // queries: every string column returns the name and every long column returns the size,
        // which is enough for the two columns queried.
        resolver.registerInputStreamSupplier(uri) { bytes.inputStream() }
        resolver.setCursor(uri, object : BaseCursor() {
            val cols = listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            override fun moveToFirst() = true
            override fun getColumnIndex(c: String) = cols.indexOf(c)
            override fun isNull(i: Int) = false
            override fun getString(i: Int) = name
            override fun getLong(i: Int) = bytes.size.toLong()
            override fun close() {}
        })
        return uri
    }

    /** Welcome → Android TV → Ready → the scan's demo TV → Hub. */
    private fun toHub() {
        tap("Android TV or Google TV")
        tap("Ready")
        tap("Demo TV (no real TV)")
        await("Free up space")
    }

    /**
     * Matches a substring unless exact is set.
     */
    private fun has(text: String, exact: Boolean = false) =
        rule.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty()

    /** Lets time pass on the main looper until [done], running [meanwhile] each round. */
    private fun until(what: String = "never came", meanwhile: () -> Unit = {}, done: () -> Boolean) {
        // Runs up to 1,500 rounds of 200 ms looper time, about five minutes of simulated time,
        // plus a 2 ms real sleep per round that gives other threads time to run.
        repeat(1_500) {
            rule.waitForIdle()
            if (done()) return
            meanwhile()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(2)
        }
        // The failure message names the wizard step the app was on.
        throw AssertionError("$what (step ${vm.ui.value.wizard.step})")
    }

    /**
     * Waits for each text in turn, not for all of them at once.
     */
    private fun await(vararg texts: String, meanwhile: () -> Unit = {}) =
        texts.forEach { t -> until("never showed: $t", meanwhile) { has(t) } }

    private fun tap(text: String) {
        until("never showed: $text") { has(text, exact = true) }
        // Scrolling throws for a node outside a scrollable container, so a failed scroll is
        // ignored and the click still runs.
        rule.onAllNodesWithText(text).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    private fun described(label: String) = rule.onAllNodesWithContentDescription(label)

    /**
     * Works like tap, but finds the node by content description.
     */
    private fun desc(label: String) {
        until { described(label).fetchSemanticsNodes().isNotEmpty() }
        described(label).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
}
