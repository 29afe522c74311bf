/*
 * Checks WizardReducer.reduce, which turns the current Wizard step, TV kind and mode into the next
 * one for each WizardEvent. A null result means the flow has ended. run passes null on, so the
 * events after it are skipped and the sequence ends null. The tests cover the way in, the tidy and
 * home-screen steps by kind, and back navigation.
 */
package dev.solmedor.core.flow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WizardReducerTest {
    private fun run(start: Wizard, vararg events: WizardEvent): Wizard? =
        events.fold(start as Wizard?) { s, e -> s?.let { WizardReducer.reduce(it, e) } }

    @Test
    fun theWayInLeadsToTheHubWithTheRightKind() {
        assertEquals(Wizard(Step.UNSUPPORTED, TvKind.SAMSUNG_LG), run(Wizard(), WizardEvent.Choose(TvKind.SAMSUNG_LG)))
        val ready = run(Wizard(), WizardEvent.Choose(TvKind.FIRE_TV), WizardEvent.Ready)
        assertEquals(Wizard(Step.CONNECT, TvKind.FIRE_TV), ready)
        // The Connected flag decides the kind, so false turns the chosen Fire TV into ANDROID_TV.
        assertEquals(Wizard(Step.HUB, TvKind.ANDROID_TV), run(ready!!, WizardEvent.Connected(false)))
        // Restore connects into a clean hub, and a Fire OS connection means Fire TV.
        val restore = run(Wizard(), WizardEvent.RestoreTapped, WizardEvent.Ready, WizardEvent.Connected(true))
        // No Choose event comes first here, so the kind comes only from the Connected flag.
        assertEquals(Wizard(Step.HUB, TvKind.FIRE_TV, Mode.CLEAN), restore)
    }

    @Test
    fun tidyEndsOnTheHomeScreenOnlyWhereALauncherCanBeOffered() {
        val hub = Wizard(Step.HUB, TvKind.ANDROID_TV)
        val tidying = run(hub, WizardEvent.OpenTidy, WizardEvent.StartTidy)
        assertEquals(Wizard(Step.TIDYING, TvKind.ANDROID_TV, busy = true), tidying)
        // While tidying is busy, Back and ToHub change nothing.
        assertEquals(tidying, run(tidying!!, WizardEvent.Back, WizardEvent.ToHub))
        assertEquals(Step.HOME_SCREEN, run(tidying, WizardEvent.TidyEnded(false, true))?.step)
        // The same TidyEnded leads to the home screen for Android TV but straight to Done for Fire
        // TV. TidyEnded(true, false) stays on tidying with busy cleared.
        assertEquals(Step.DONE, run(tidying.copy(kind = TvKind.FIRE_TV), WizardEvent.TidyEnded(false, true))?.step)
        assertEquals(tidying.copy(busy = false), run(tidying, WizardEvent.TidyEnded(true, false)))
        assertEquals(Step.HOME_SCREEN, run(hub, WizardEvent.OpenHomeScreen)?.step)
        // Fire TV cannot open the home-screen step and stays on the Hub.
        assertEquals(Step.HUB, run(hub.copy(kind = TvKind.FIRE_TV), WizardEvent.OpenHomeScreen)?.step)
    }

    @Test
    fun backStepsOutOfTheFlow() {
        // Back on the first screen gives null, the end of the flow.
        assertNull(run(Wizard(), WizardEvent.Back))
        // ConnectSaved followed by Back comes back to the first screen.
        assertEquals(Wizard(), run(Wizard(), WizardEvent.ConnectSaved, WizardEvent.Back))
        assertEquals(Wizard(Step.GET_READY, TvKind.ANDROID_TV), run(Wizard(Step.CONNECT, TvKind.ANDROID_TV), WizardEvent.Back))
        assertEquals(Step.HUB, run(Wizard(Step.HUB), WizardEvent.OpenApps, WizardEvent.Back)?.step)
    }
}
