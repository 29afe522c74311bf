package dev.solmedor.core.ops

/** How a home screen hand-over ended. */
sealed interface HandoverOutcome {
    /** Our launcher is home; [stock] is the stock launcher it replaced, if any. */
    data class Done(val stock: String?) : HandoverOutcome

    /** The Play Store launcher isn't installed, or has no home activity. */
    data object NotInstalled : HandoverOutcome

    /** Several home apps (package names) and no single default. */
    data class NeedsChoice(val claimants: Set<String>) : HandoverOutcome

    /** The current home screen is not one SolmeDor knows. */
    data class UnknownHome(val home: String?) : HandoverOutcome

    /** Another copy signed differently is installed. */
    data object SignatureConflict : HandoverOutcome

    data class InstallBlocked(val message: String) : HandoverOutcome

    data class InstallFailed(val message: String) : HandoverOutcome

    data class StartFailed(val message: String) : HandoverOutcome

    /** The setup app had to be turned off first and [check] says it can't be. */
    data class SetupAppBlocked(val check: WraithCheck) : HandoverOutcome

    /** The setup app took HOME once the stock launcher was off. */
    data class SetupWraithTookHome(val rolledBack: Boolean) : HandoverOutcome

    /** Home didn't stick and was put back; [homeNow] is what HOME resolves to now. */
    data class RolledBack(val homeNow: String?) : HandoverOutcome

    /** Putting home back failed too; [rescue] holds the commands to do it by hand. */
    data class RollbackFailed(val home: String?, val rescue: List<String>) : HandoverOutcome

    data object Disconnected : HandoverOutcome
}
