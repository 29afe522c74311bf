/*
 * Lists what can move the guided flow, from the owner's taps or from a task that finished. The
 * data classes carry the facts the reducer needs, such as the chosen TvKind, whether the TV runs
 * Fire OS, the busy flag, or how a tidy ended. The data objects carry nothing beyond which event
 * they are.
 */
package dev.solmedor.core.flow

/** What the owner or a finished task tells [WizardReducer]. */
sealed interface WizardEvent {
    data class Choose(val kind: TvKind) : WizardEvent
    data object RestoreTapped : WizardEvent
    data object Ready : WizardEvent
    /** A connection was made; [fireOs] when the TV runs Fire OS. */
    data class Connected(val fireOs: Boolean) : WizardEvent
    data object ConnectSaved : WizardEvent
    data object OpenTidy : WizardEvent
    data object OpenRemote : WizardEvent
    data object OpenFiles : WizardEvent
    data object OpenHomeScreen : WizardEvent
    data object OpenCheck : WizardEvent
    data object OpenSpace : WizardEvent
    data object OpenAds : WizardEvent
    data object OpenApps : WizardEvent
    data object OpenRescue : WizardEvent
    data object OpenRestore : WizardEvent
    data object ToHub : WizardEvent
    data object StartTidy : WizardEvent
    data class Busy(val busy: Boolean) : WizardEvent
    data class TidyEnded(val stopped: Boolean, val launcherPossible: Boolean) : WizardEvent
    data object HomeScreenDone : WizardEvent
    data object ToDone : WizardEvent
    data object StartOver : WizardEvent
    data object Back : WizardEvent
}
