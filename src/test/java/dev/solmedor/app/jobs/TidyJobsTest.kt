/*
 * Runs the tidy-up, home screen, Done, Restore, share-card and rating screens end to end against
 * the demo backend's FakeTv. Each test checks both the texts shown and what was done to the fake.
 * Each test reaches the Hub through toHub, and most then run tidy. Assertions read the fake's
 * records: disabled, removedForUser, installed, pushed and playStoreOpened. await moves the main
 * looper and the Compose clock together until a text or content description appears. Started
 * activities are read from Robolectric's shadow instead of being launched.
 */
package dev.solmedor.app.jobs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import dev.solmedor.app.MainActivity
import dev.solmedor.app.WizardViewModel
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.testing.FakeTv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Tidy, new home screen, Done, Restore, share card and rating, through the screens, against the demo TV. */
@RunWith(RobolectricTestRunner::class)
class TidyJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[WizardViewModel::class.java]
    /**
     * A getter cast to DemoBackend, so it is only usable once the demo TV has been picked; before
     * that, the cast can fail.
     */
    private val tv: FakeTv get() = (vm.backend as DemoBackend).tv

    /**
     * Keeps the update check on a loopback URL for every test.
     */
    @Before fun noUpdates() { System.setProperty("solmedor.update.url", "http://127.0.0.1:9/releases") }

    @Test
    fun tidyTurnsOffAndUninstallsThePickedApps() {
        toHub()
        // Added as a user app before Tidy, so it shows on the list as one that can be fully
        // uninstalled.
        tv.userApps += "com.netflix.ninja" // the owner put Netflix on from Google Play
        tap("Tidy up")
        await("Backup saved")
        // The TCL G05 list, in its groups, with the safe groups picked.
        await("Ads & tracking (5)"); await("Preloaded apps (4)"); await("Turn off 8 apps")
        // With the default picks, 8 apps start ticked, and the Similar model notice must be
        // absent.
        assertFalse(has("Similar model"))
        // Ticking the Voice & assistant group raises the count to 9, and tapping Play Games brings
        // it back to 8.
        rule.onNodeWithContentDescription("Voice & assistant").performScrollTo().performClick()
        await("Turn off 9 apps")
        tap("Play Games")
        await("Turn off 8 apps")
        // All apps reveals the rest after Show 11 more. The added user app is picked there and
        // Uninstall chosen, so the button counts the 8 picks plus that app as 9.
        tap("All apps")
        tap("Show 11 more")
        await("Show fewer")
        tap("Netflix")
        tap("Uninstall")
        tap("Uninstall 9 apps")
        await("Uninstall for good?")
        // Matches only the Uninstall button inside the confirm dialog, because the screen behind
        // it shows the same text.
        rule.onNode(hasText("Uninstall") and hasAnyAncestor(isDialog())).performClick()
        // Tidying lists each app with its result.
        await("Saving, keep the TV on")
        // While saving, the 8 picked apps each show as uninstalled for this TV, and the user app
        // separately as uninstalled.
        assertEquals(8, rule.onAllNodesWithText("uninstalled for this TV").fetchSemanticsNodes().size)
        await("uninstalled")
        await("9 apps turned off")
        tap("No thanks, keep my home screen")
        await("9 apps turned off.")
        // The user app is gone entirely and the 8 others are removed only for the user. Play Games
        // stays installed and enabled because it was unticked.
        assertFalse("com.netflix.ninja" in tv.installed)
        assertEquals(8, tv.removedForUser.size)
        assertTrue("com.google.android.katniss" in tv.removedForUser)
        assertTrue("com.google.android.play.games" in tv.installed - tv.disabled)
    }

    @Test
    fun newHomeScreenWithItsDockAndLook() {
        toHub()
        tap("Home screen")
        await("Want a cleaner home screen?")
        // Takes one app off the dock before the style is picked; the TV's home activity must then
        // belong to HomeApp.STYLED.
        tap("YouTube Music") // off the dock
        tap("Apple TV style")
        tap("Use Apple TV style")
        await("New home screen is on")
        assertEquals(HomeApp.STYLED.pkg, tv.home()?.substringBefore('/'))
        tap("Pick a look")
        tap("Aurora")
        await("Aurora is on your TV.")
        // single() requires exactly one pushed file whose path ends in config.json, which is read
        // as the look's config.
        val config = String(tv.pushed.filterKeys { it.endsWith("/config.json") }.values.single())
        assertTrue(config, "com.netflix.ninja" in config && "tvmusic" !in config)
        tap("Done")
        tap("Continue")
        await("Your new home screen is on. Press Home on the remote to see it.")
        assertFalse(has("Google TV home screen") || has("Turn on")) // home apps come back only with everything
        // The Play Store handover: the TV's store installs it, then the outcome shows.
        tap("Back to my TV")
        tap("Home screen")
        await("Apple TV style is on")
        tap("Projectivy")
        tap("Use Projectivy")
        await("Continue in Google Play")
        // The fake must record exactly one store opening, for the second home app's package; the
        // outcome that follows reports the home screen unchanged.
        assertEquals(listOf(HomeApp.PROJECTIVY.pkg), tv.playStoreOpened.toList())
        await("Home screen not changed")
        await("Your TV has another home screen app installed", substring = true)
        tap("Continue")
        await("All done!")
    }

    @Test
    fun doneCountsTheTidyAndTurnsOneAppBackOn() {
        toHub()
        tidy()
        await("All done!")
        // The Done count is read from the fake at that moment, and it must also equal 8.
        await("${tv.disabled.size} apps turned off.")
        assertEquals(8, tv.disabled.size)
        await("MB of memory back.", substring = true)
        // Confirming that debugging is off shows the closed message. Turn on then re-enables one
        // app, leaving 7 disabled.
        tap("I turned it off")
        await("Debugging is off. Your TV is closed again.")
        tap("Turn on")
        await("is back on.", substring = true)
        assertEquals(7, tv.disabled.size)
        tap("Start over")
        await("Which TV do you have?")
    }

    @Test
    fun restoreFromWelcomeTurnsEverythingBackOn() {
        toHub()
        tidy()
        tap("Start over")
        // Restore goes from Welcome through Ready and the demo TV to the Restore screen. Restore
        // everything must re-enable all 8 apps and leave the disabled set empty.
        tap("Put back what SolmeDor changed")
        tap("Ready")
        tap("Demo TV (no real TV)")
        tap("Restore")
        await("Put things back")
        tap("Restore everything")
        await("Everything is back the way it was: 8 apps on.")
        assertEquals(emptySet<String>(), tv.disabled)
    }

    @Test
    fun shareCardAndRating() {
        toHub()
        tidy()
        // The rating prompt comes by itself after a tidy; 4-5 stars lead to the store page.
        await("Enjoying SolmeDor?")
        // The star is clicked by its content description, and 5 stars must open the market details
        // page for the app's package.
        rule.onNodeWithContentDescription("5 stars").performClick()
        val store = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=dev.solmedor.app"), store.data)
        // The card renders, and Share hands a PNG of it to the chooser.
        tap("Share my card")
        // The card is found by its content description, so await is told to match descriptions
        // rather than text.
        await("Your SolmeDor card: how many apps you turned off.", desc = true)
        rule.onNode(hasText("Share my card") and hasAnyAncestor(isDialog())).performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION") val png = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reads the shared file from the share folder in cacheDir. A PNG file's bytes 1 to 3 spell
        // PNG, after the first signature byte.
        val bytes = java.io.File(rule.activity.cacheDir, "share/" + png.lastPathSegment).readBytes()
        assertEquals("PNG", String(bytes, 1, 3))
        Espresso.pressBack()
        // 1-3 stars open the feedback sheet instead.
        tap("Rate SolmeDor")
        // A 2-star rating opens feedback instead, with the text prefixed by [2/5 stars].
        rule.onNodeWithContentDescription("2 stars").performClick()
        await("Tell us how it went")
        await("[2/5 stars] ", substring = true)
    }

    /** Welcome → Android TV → Ready → the scan's demo TV → Hub. */
    private fun toHub() {
        tap("Android TV or Google TV")
        tap("Ready")
        tap("Demo TV (no real TV)")
        await("Tidy up")
    }

    /** Hub → Tidy → the list's picks turned off → no new home screen → Done. */
    private fun tidy() {
        tap("Tidy up")
        await("Backup saved")
        // Accepts the default 8 picks and declines a new home screen, ending on Done.
        tap("Turn off 8 apps")
        tap("No thanks, keep my home screen")
        await("All done!")
    }

    /**
     * When desc is set, content descriptions are matched instead of text, and substring is not
     * used.
     */
    private fun has(text: String, substring: Boolean = false, desc: Boolean = false) =
        (if (desc) rule.onAllNodesWithContentDescription(text) else rule.onAllNodesWithText(text, substring))
            .fetchSemanticsNodes().isNotEmpty()

    /** Lets time pass on the main looper until [text] shows. */
    private fun await(text: String, substring: Boolean = false, desc: Boolean = false) {
        // Runs up to 1500 rounds, each moving the main looper and the Compose main clock by 200
        // ms. Looper-posted work and Compose delays and animations therefore advance together. The
        // 2 ms real sleep lets background threads run. The failure message names the wizard step.
        repeat(1_500) {
            rule.waitForIdle()
            if (has(text, substring, desc)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.mainClock.advanceTimeBy(200)
            Thread.sleep(2)
        }
        throw AssertionError("never showed: $text (step ${vm.ui.value.wizard.step})")
    }

    private fun tap(text: String) {
        await(text)
        // Scrolls to the node where possible, ignores the error for nodes outside a scrollable
        // container, then clicks the first match.
        rule.onAllNodesWithText(text).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
}
