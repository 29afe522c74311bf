/*
 * Runs WinkleFeedback against a FeedbackFormStub and UpdateCheck against a ReleasesStub, both
 * served locally. It checks that a report counts as sent only when the form accepts it, and that a
 * release newer than the running version is offered until that version is dismissed.
 */
package dev.solmedor.app.data

import dev.solmedor.stubs.web.FeedbackFormStub
import dev.solmedor.stubs.web.ReleasesStub
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback and the update check against the stand-ins of their web services. */
@RunWith(RobolectricTestRunner::class)
class WebServicesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Fixed app and device fields; only the endpoint varies between the calls below.
     */
    private fun feedback(url: String) = WinkleFeedback("0.9.0", "Pixel 8", "Android 15", "id-1", endpoint = url)

    @Test
    fun feedbackCountsAsSentOnlyWhenTheFormTakesIt() = runBlocking {
        FeedbackFormStub().use { form ->
            val draft = FeedbackDraft(FeedbackKind.BUG, " It froze ", page = "tidy", log = "step 1")
            assertTrue(feedback(form.url).send(draft))
            val got = form.received.single()
            assertEquals("bug", got["type"]!!.jsonPrimitive.content)
            // The message is trimmed, and the log follows a blank line under a "--- SolmeDor log
            // ---" header.
            assertEquals("It froze\n\n--- SolmeDor log ---\nstep 1", got["feedback"]!!.jsonPrimitive.content)
            // The result page says success: false for an empty report.
            assertFalse(feedback(form.url).send(draft.copy(message = " ", log = null)))
            // No form at that path: 404.
            assertFalse(feedback(form.url.replace("/exec", "/gone")).send(draft))
            // After all three sends, the form holds only the one it accepted.
            assertEquals(1, form.received.size)
        }
    }

    @Test
    fun newerReleaseIsOfferedUntilDismissed() {
        ReleasesStub().use { releases ->
            val repo = "solmedor-dev/solmedor"
            releases.publish(repo, "v1.0.0", "https://releases.example/1.0.0")
            var now = 1_000_000_000L
            // UpdateCheck gets a state file, the running version, a fetcher, a clock and the
            // latest-release URL. The clock lambda reads now, so raising now moves its time.
            val check = UpdateCheck(tmp.newFile(), "0.9.0", { URL(it).readText() }, { now }, releases.latestUrl(repo))
            assertEquals(UpdateInfo("1.0.0", "https://releases.example/1.0.0"), check.check())
            check.dismiss("1.0.0")
            // Right after dismissing 1.0.0, nothing is offered.
            assertNull(check.check())
            // A day later it polls again; the dismissal holds for that version only.
            now += 86_400_000
            // A day on, 1.0.0 is still the newest release and still dismissed.
            assertNull(check.check())
            releases.publish(repo, "v1.1.0")
            now += 86_400_000
            // Another day on, 1.1.0 is offered because it differs from the dismissed version.
            assertEquals("1.1.0", check.check()?.version)
        }
    }
}
