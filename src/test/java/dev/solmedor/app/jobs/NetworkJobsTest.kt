/*
 * Exercises the app's network paths against local servers: a TV reached by typed address or by NSD
 * discovery, feedback sent from the problem dialog, and the release notice. The order-0 rule
 * points the update and feedback URLs at those servers through system properties before the
 * order-1 Compose rule starts MainActivity, so the app reads them from its first launch. StandInTv
 * wraps a FakeTv behind real sockets, and the NSD shadow's listeners are answered by hand in
 * announce.
 */
package dev.solmedor.app.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import dev.solmedor.adb.TvConnector
import dev.solmedor.app.MainActivity
import dev.solmedor.core.testing.FakeTv
import dev.solmedor.stubs.tv.StandInTv
import dev.solmedor.stubs.web.FeedbackFormStub
import dev.solmedor.stubs.web.ReleasesStub
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/** A TV on the network, feedback and the update notice; every service on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    private val releases = ReleasesStub()
    /**
     * Reserves a free loopback port by opening and closing a socket. Nothing listens there until a
     * FeedbackFormStub is started on it later.
     */
    private val feedbackPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @get:Rule(order = 0)
    val services = object : ExternalResource() {
        override fun before() {
            System.setProperty("solmedor.update.url", releases.latestUrl(REPO))
            System.setProperty("solmedor.feedback.url", "http://127.0.0.1:$feedbackPort/exec")
        }

        // Closes the releases server and clears both properties so later tests start without them.
        override fun after() {
            releases.close()
            System.clearProperty("solmedor.update.url")
            System.clearProperty("solmedor.feedback.url")
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String, ms: Long = 15_000) {
        // Matches by substring and waits up to 15 s of real time by default.
        rule.waitUntil(ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tap(text: String) = rule.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }

    private fun toConnect() {
        tap("Android TV or Google TV")
        tap("Ready")
        shows("Demo TV (no real TV)")
    }

    private fun typeAddress(ip: String) {
        tap("My TV isn't here? Type its IP address")
        rule.onNodeWithText("TV's IP address").performTextInput(ip)
        tap("Connect")
    }

    @Test
    fun aTypedAddressConnectsOn5555AndEachFailureHasItsScreen() {
        toConnect()
        typeAddress("127.0.0.1") // nothing listens on 5555 yet
        shows("Turn on Wireless debugging")
        // A loopback host that never answers: a listener whose queue is full drops each new SYN.
        ServerSocket(5555, 1, InetAddress.getByName("127.0.0.2")).use { silent ->
            val queued = mutableListOf<Socket>()
            // Fills the listener's backlog with 300 ms connects until one fails. The sockets stay
            // open so the backlog stays full, and they are closed once the screen has appeared.
            while (runCatching { Socket().also { queued += it }.connect(silent.localSocketAddress, 300) }.isSuccess) continue
            tap("Pick another TV")
            typeAddress("127.0.0.2")
            shows("Can't reach 127.0.0.2")
            queued.forEach { it.close() }
        }
        var allow = false
        // StandInTv reads allow on every attempt: a refusal shows "Your TV said no", and after
        // allow is set, "Try again" gets in. The name shown joins the fake TV's brand with the
        // model set here.
        StandInTv(FakeTv.googleTv().apply { props["ro.product.model"] = "Net 55" }, allow = { allow }).use {
            tap("Pick another TV")
            typeAddress("127.0.0.1")
            shows("Your TV said no")
            allow = true
            tap("Try again")
            shows("Tidy up")
            shows("TCL Net 55")
        }
    }

    @Test
    fun aTvFoundByDiscoveryPairsWithTheRightCodeOnly() {
        // The shadow lets the test see the app's discovery and resolve listeners and call them
        // directly.
        val nsd: ShadowNsdManager = Shadow.extract(rule.activity.application.getSystemService(NsdManager::class.java))
        // Only the TLS connect and pairing ports are opened, both on free ports, and pairing
        // accepts just this code.
        StandInTv(legacyPort = null, connectPort = 0, pairPort = 0, pairCode = "482913").use { tv ->
            toConnect()
            announce(nsd, "_adb-tls-connect._tcp", "Living room", tv.connectPort!!)
            announce(nsd, "_adb-tls-pairing._tcp", "Living room pairing", tv.pairPort!!)
            tap("Living room")
            shows("Enter the code shown on your TV")
            rule.onNodeWithContentDescription("Pairing code, 6 digits").performTextInput("111111")
            tap("Connect")
            // The wrong code shows TvConnector.WRONG_CODE, and the field is then replaced rather
            // than appended to.
            shows(TvConnector.WRONG_CODE)
            rule.onNodeWithContentDescription("Pairing code, 6 digits").performTextReplacement("482913")
            tap("Connect")
            shows("Tidy up")
            rule.onNodeWithText("Living room").assertExists()
            // The TV restarts: the link drops and its connect port moves. The reconnect finds it again by name.
            tv.moveConnectPort()
            tv.fake.dropOnPrefix = ""
            tap("Check my TV")
            // Idles a second of looper time per check until the app has started discovering again
            // for the moved port.
            rule.waitUntil(30_000) { idle(); !nsd.getDiscoveryListeners("_adb-tls-connect._tcp").isNullOrEmpty() }
            announce(nsd, "_adb-tls-connect._tcp", "Living room", tv.connectPort!!)
            rule.waitUntil(30_000) { idle(); rule.onAllNodes(hasText("All tidy")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Lets a second of the main looper's time pass, for the reconnect's waits. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The TV announces [type]; the NSD shadow resolves it to 127.0.0.1:[port]. */
    private fun announce(nsd: ShadowNsdManager, type: String, name: String, port: Int) {
        // The app must have registered its discovery listener before a service can be found.
        rule.waitUntil { !nsd.getDiscoveryListeners(type).isNullOrEmpty() }
        val info = NsdServiceInfo().apply { serviceName = name; serviceType = type }
        val resolving = nsd.getResolveListeners(info).orEmpty().size // a service announced again keeps its earlier ones
        nsd.getDiscoveryListeners(type)!!.single().onServiceFound(info)
        // Waits for a new resolve listener, then answers the newest with the loopback host and the
        // given port.
        rule.waitUntil { nsd.getResolveListeners(info).orEmpty().size > resolving }
        nsd.getResolveListeners(info)!!.last().onServiceResolved(NsdServiceInfo().apply {
            serviceName = name
            serviceType = type
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
            this.port = port
        })
        rule.waitForIdle()
    }

    @Test
    fun feedbackFromTheProblemDialogSaysWhetherItWent() {
        // The TV drops the link while it is read: the problem dialog.
        StandInTv(FakeTv.googleTv().apply { dropOnPrefix = "pm list packages" }).use {
            toConnect()
            typeAddress("127.0.0.1")
            shows("Send your logs")
            tap("Send your logs")
            tap("+ Attach a screenshot (optional)")
            // A small real PNG for the screenshot picker to return as a file Uri.
            val png = File.createTempFile("shot", ".png").apply { deleteOnExit(); ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this) }
            val activity = shadowOf(rule.activity)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            shows("Screenshot attached")
            tap("Send") // nothing listens at the feedback address yet
            shows("That didn't send")
            // The form now listens on the port the feedback property already names, so the second
            // Send reaches it.
            FeedbackFormStub(feedbackPort).use { form ->
                tap("Send")
                shows("Thank you!")
                val report = form.received.single().toString()
                // The report carries the problem's text and the log header, and the screenshot
                // goes in its own field.
                assertTrue(report, "didn't answer the way SolmeDor expected" in report && "--- SolmeDor log ---" in report)
                assertTrue("screenshot_base64" in report)
            }
        }
    }

    @Test
    fun aNewerReleaseShowsABannerAndItsDismissalIsKept() {
        // Published before the fresh launch below, so that launch's check finds 9.1.0.
        releases.publish(REPO, "v9.1.0")
        rule.activityRule.scenario.close() // the first start found no release
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("SolmeDor 9.1.0 is out")
            tap("Not now")
            rule.onNodeWithText("SolmeDor 9.1.0 is out").assertDoesNotExist()
            Thread.sleep(500) // the dismissal is written off the main thread
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The second launch must keep the dismissal and show no banner.
            shows("Tidy up your TV")
            Thread.sleep(1_000) // as long as the check needs to show it
            rule.waitForIdle()
            rule.onNodeWithText("SolmeDor 9.1.0 is out").assertDoesNotExist()
        }
    }

    private companion object {
        /**
         * The repository path that the ReleasesStub publishes under and the update URL points to.
         */
        const val REPO = "solmedor-dev/solmedor"
    }
}
