package dev.solmedor.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.Step
import dev.solmedor.core.flow.TvKind
import dev.solmedor.core.ops.RemoteKey
import dev.solmedor.core.ops.offByUs
import dev.solmedor.core.testing.FakeTv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The wizard as MainActivity builds it, driven through its calls against the demo TV. */
@RunWith(RobolectricTestRunner::class)
class WizardViewModelTest {
    private lateinit var vm: WizardViewModel

    @Before
    fun start() {
        // The update check asks this machine, where nothing answers.
        System.setProperty("solmedor.update.url", "http://127.0.0.1:9/releases")
        // The activity is only created: its screens are not drawn, and the view model comes from
        // the factory the activity uses.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        vm = ViewModelProvider(activity, MainActivity.vmFactory(activity))[WizardViewModel::class.java]
    }

    @Test
    fun connectingReachesTheHubWithTheTvsSummary() {
        connect()
        val tv = vm.ui.value.tv!!
        assertEquals(DemoBackend.DEMO.name, tv.title)
        assertEquals(DemoBackend.DEMO.model, tv.model)
        assertEquals("TCLG05TEST01", tv.serial)
    }

    @Test
    fun aTidyTurnsAppsOffAndDoneCountsThem() {
        connect()
        val picked = tidy()
        assertEquals(picked, fakeTv().disabled intersect picked)
        assertEquals(picked.size, vm.ui.value.tidy.disabledCount)
        assertEquals(picked, vm.ui.value.done.records.offByUs())
    }

    @Test
    fun restoreTurnsThemBackOn() {
        connect()
        val picked = tidy()
        vm.restoreEverything()
        until("restore finished") { it.done.restore is RestoreUi.Finished }
        assertTrue((vm.ui.value.done.restore as RestoreUi.Finished).ok)
        assertEquals(emptySet<String>(), fakeTv().disabled intersect picked)
        assertEquals(emptySet<String>(), vm.ui.value.done.records.offByUs())
    }

    @Test
    fun aRemoteKeyPressReachesTheTv() {
        connect()
        vm.openRemote()
        until("remote apps listed") { it.wizard.step == Step.REMOTE && it.remote.apps.isNotEmpty() }
        vm.press(RemoteKey.OK)
        until("key on the TV") { fakeTv().keys.isNotEmpty() }
        assertEquals(listOf("KEYCODE_DPAD_CENTER"), fakeTv().keys)
    }

    /** Welcome → Connect, pick the demo TV from the scan, and wait for the hub. */
    private fun connect() {
        vm.choose(TvKind.ANDROID_TV)
        vm.ready()
        until("demo TV found") { s -> s.wizard.step == Step.CONNECT && (s.connect as? ConnectState.Scanning)?.found?.isNotEmpty() == true }
        vm.connect(ConnectEvent.Pick(DemoBackend.DEMO))
        until("hub") { it.wizard.step == Step.HUB && it.tv != null }
    }

    /** Runs a tidy of the review's preselected apps to the Done step; returns those apps. */
    private fun tidy(): Set<String> {
        vm.openTidy()
        until("review ready") { it.review.backup == BackupStatus.Saved && it.review.selected.isNotEmpty() }
        val picked = vm.ui.value.review.selected
        vm.startTidy()
        until("tidy ended") { it.wizard.step == Step.HOME_SCREEN || it.wizard.step == Step.DONE }
        if (vm.ui.value.wizard.step == Step.HOME_SCREEN) vm.skipHome()
        until("done") { it.wizard.step == Step.DONE }
        return picked
    }

    private fun fakeTv(): FakeTv = (vm.backend as DemoBackend).tv

    /** Runs the main looper on a fake clock, with pauses for work on other threads, until [done]. */
    private fun until(what: String, done: (UiState) -> Boolean) {
        repeat(2_000) {
            if (done(vm.ui.value)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(2)
        }
        fail("never reached: $what (step ${vm.ui.value.wizard.step}, connect ${vm.ui.value.connect})")
    }
}
