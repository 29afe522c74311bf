package dev.solmedor.core.ops

/** Whether Google TV's setup app may be turned off. */
sealed interface WraithCheck {
    data object Ok : WraithCheck

    /** The saved Wi-Fi belongs to the setup app. */
    data object OwnsWifi : WraithCheck

    /** First setup isn't finished. */
    data object SetupIncomplete : WraithCheck

    /** The setup app is persistent and can't be turned off. */
    data object Persistent : WraithCheck

    data class Unknown(val why: String) : WraithCheck
}
