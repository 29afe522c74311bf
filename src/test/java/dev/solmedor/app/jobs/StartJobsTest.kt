/*
 * Drives the whole app through its Compose screens under Robolectric, from the first screen to the
 * Hub and out again, and checks what each path shows. Every test starts a fresh MainActivity from
 * the rule and moves only through tap, back and await. Those helpers wait by letting simulated
 * main-looper time pass until a text appears. State is read back through the activity's
 * WizardViewModel and, where needed, through the demo backend's fake TV, whose fields can be set
 * before a step to make it misbehave. Real sockets on the loopback address play the TV where the
 * ADB path itself is under test.
 */
package dev.solmedor.app.jobs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import dev.solmedor.app.MainActivity
import dev.solmedor.app.WizardViewModel
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.Tidy
import dev.solmedor.stubs.tv.StandInTv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Properties
import kotlin.concurrent.thread

/** Start, TV kind, demo TV, saved TVs, rescue, share logs, back and problems: the way in, from Welcome to the Hub, and the ways out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJobsTest {
    /**
     * Launches MainActivity before each test; rule.activity is the live instance the helpers act
     * on.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read asks the provider again, which hands back the same model for as long
     * as this activity lives.
     */
    private val vm get() = ViewModelProvider(rule.activity)[WizardViewModel::class.java]

    /**
     * Runs before each test so that the update check's URL points at the loopback address instead
     * of any outside host.
     */
    @Before fun noUpdates() { System.setProperty("solmedor.update.url", "http://127.0.0.1:9/releases") }

    @Test
    @Config(qualifiers = "w360dp-h860dp") // tall enough for the whole screen
    fun start() {
        // Waits for the Welcome title, then checks the Mood.STAND image by its content description
        // and that all three TV kinds are offered.
        await("Tidy up your TV")
        assertTrue(rule.onAllNodesWithContentDescription(Mood.STAND.description).fetchSemanticsNodes().isNotEmpty())
        for (kind in listOf("Android TV or Google TV", "Fire TV", "Samsung or LG")) node(kind).assertExists()
        val view = rule.activity.window.decorView
        // Draws the decor view into an ARGB bitmap of the same size; drawing has to happen on the
        // UI thread, hence runOnUiThread.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        // Saves the shot as a PNG under the build directory, creating the screenshots folder
        // first; the quality value does not matter because PNG is lossless.
        val file = File(buildDir(), "screenshots/welcome.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Welcome screenshot: $file")
        // The theme's backdrop shows beside the card.
        assertEquals(Tidy.backdrop.toArgb(), shot.getPixel(2, view.height / 2))
    }

    @Test
    fun chooseTheTvKind() {
        // Fire TV leads to its own get-ready text, and Ready moves on to the connect screen, whose
        // prompt is awaited before stepping back.
        tap("Fire TV")
        await("On the TV: Settings › My Fire TV › About")
        tap("Ready")
        await("Tap your TV")
        // Two back presses go from connect to get ready to the kind list, where Samsung or LG is
        // then tapped; Back on the unsupported screen returns to that list.
        back(); back()
        tap("Samsung or LG")
        await("Samsung and LG aren't supported")
        tap("Back")
        await("Which TV do you have?")
    }

    @Test
    fun connectToTheDemoTv() {
        // The Hub must show both the demo TV's entry and the model label as text nodes.
        toHub()
        await("Tidy up")
        node("Demo TV (no real TV)").assertExists()
        node("TCL Smart TV Pro").assertExists()
    }

    @Test
    fun savedTvsConnectStraightAway() {
        // StandInTv serves on loopback for the whole block, and use closes it afterwards, even
        // when an assertion fails.
        StandInTv().use { tv ->
            tap("Android TV or Google TV")
            tap("Ready")
            tap("My TV isn't here? Type its IP address")
            // Connects by typed IP. Change TV then lists the TV just used with " · online" in its
            // row, and tapping that row connects again without the Ready or typing steps.
            node("TV's IP address").performTextInput("127.0.0.1")
            tap("Connect")
            tap("Change TV")
            tap(" · online", substring = true)
            await("Change TV")
            assertEquals(tv.fake.props["ro.serialno"], vm.ui.value.tv?.serial)
        }
    }

    @Test
    fun rescue() {
        // Rescue starts from Change TV on the Hub and picks the demo TV. The attempt counter must
        // show before the success text, and Done returns to the kind list.
        toHub()
        tap("Change TV")
        tap("TV stuck after a change?")
        tap("TCL Smart TV Pro")
        await("Trying to reach your TV… attempt 1")
        await("Your TV answered and everything SolmeDor changed is back on. Restart the TV if it still looks stuck.")
        tap("Done")
        await("Which TV do you have?")
    }

    @Test
    fun shareLogsFromConnect() {
        // Answers the ADB handshake with a message of no known kind.
        val junk = ServerSocket(5555, 50, InetAddress.getLoopbackAddress())
        // A daemon thread accepts each connection and writes one 24-byte message. Once junk is
        // closed, accept throws, runCatching yields null and the loop ends; as a daemon thread it
        // never keeps the JVM running.
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { junk.accept() }.getOrNull() ?: break
                // The message is built fresh for each connection, and write errors are swallowed,
                // so a client that hangs up early does not stop the loop.
                val m = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0x12345678).putInt(0).putInt(0)
                    .putInt(0).putInt(0).putInt(0x12345678.inv())
                runCatching { s.getOutputStream().apply { write(m.array()); flush() } }
            }
        }
        // The listener is closed by use once the failure text shows, before logs are shared.
        junk.use {
            tap("Android TV or Google TV")
            tap("Ready")
            tap("My TV isn't here? Type its IP address")
            node("TV's IP address").performTextInput("127.0.0.1")
            tap("Connect")
            await("That didn't work")
        }
        tap("Share logs")
        // Share logs must start a chooser; Robolectric records it as the activity's next started
        // intent instead of showing it.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The wrapped send intent carries the log file as a content URI under the app's
        // FileProvider authority.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("dev.solmedor.app.files", uri.authority)
        // file_paths.xml maps "share/" to the cache folder of the same name.
        val log = File(rule.activity.cacheDir, uri.path!!).readText()
        // The log must name the connect step with the address replaced by <ip>, and the loopback
        // address must not appear anywhere in it; passing the log as the message prints it on
        // failure.
        assertTrue(log, "connect <ip>:5555" in log)
        assertFalse(log, "127.0.0.1" in log)
    }

    @Test
    fun backAndProblems() {
        tap("Android TV or Google TV")
        tap("Ready")
        // The TV drops the link as soon as SolmeDor starts reading it.
        demoTv().dropOnPrefix = "getprop"
        tap("Demo TV (no real TV)")
        // The problem dialog offers to send logs, and OK dismisses it without sending.
        await("Connected, but the TV didn't answer the way SolmeDor expected. Tap Share logs so we can fix it.")
        node("Send your logs").assertExists()
        tap("OK")
        assertFalse(has("Send your logs"))
        // Back steps from connect to get ready, then to the kind list. The activity stays open
        // until a back press on that first screen, which finishes it.
        back()
        await("Get your TV ready")
        back()
        await("Which TV do you have?")
        assertFalse(rule.activity.isFinishing)
        back()
        assertTrue(rule.activity.isFinishing)
    }

    /** Welcome → Android TV → Ready → the scan's demo TV → Press Allow → Hub. */
    private fun toHub() {
        // Waits for the Press Allow step and then for the Hub's Change TV button, so callers start
        // on the Hub.
        tap("Android TV or Google TV")
        tap("Ready")
        tap("Demo TV (no real TV)")
        await("Press Allow on your TV")
        await("Change TV")
    }

    /**
     * Only valid for the backend the view model hands out for DemoBackend.DEMO; the cast fails for
     * any other kind.
     */
    private fun demoTv() = (vm.backendFor(DemoBackend.DEMO) as DemoBackend).tv

    /** The build directory, from the resource path that the build writes into the test config. */
    private fun buildDir(): File {
        val cfg = Properties()
        // Reads test_config.properties from the test classpath, and the !! throws if the build did
        // not write it. The parent folder of the android_resource_apk path is taken as the build
        // directory.
        javaClass.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!.use(cfg::load)
        return File(cfg.getProperty("android_resource_apk")).parentFile!!
    }

    private fun back() {
        // The dispatcher has to be called on the UI thread, and waitForIdle lets Compose settle
        // before the next check.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * True when at least one node matches; with substring set, a match on part of the text is
     * enough.
     */
    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Lets time pass on the main looper until [text] shows. */
    private fun await(text: String, substring: Boolean = false) {
        // Runs up to 1500 rounds, each moving the main looper 100 ms ahead in simulated time (150
        // s in all). Each round also sleeps 2 ms of real time so background threads can post their
        // results. The failure message names the wizard step and connect state at that moment.
        repeat(1_500) {
            rule.waitForIdle()
            if (has(text, substring)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        throw AssertionError("never showed: $text (step ${vm.ui.value.wizard.step}, connect ${vm.ui.value.connect})")
    }

    /**
     * Takes the first of possibly several matches, so a text that repeats on screen resolves to
     * its earliest node.
     */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring).onFirst()

    private fun tap(text: String, substring: Boolean = false) {
        await(text, substring)
        // Scrolls to the node when it sits in a scrollable container, and runCatching ignores the
        // error when it does not; the click follows either way.
        node(text, substring).also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
}
