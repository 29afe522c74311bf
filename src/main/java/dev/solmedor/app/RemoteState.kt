package dev.solmedor.app

/**
 * The remote screen's state: the TV's [apps], the [pinned] names (null when nothing is pinned),
 * whether the app list is loading, whether a reconnect is under way, and an optional [message].
 */
data class RemoteState(
    val apps: List<RemoteApp> = emptyList(),
    val pinned: List<String>? = null,
    val loadingApps: Boolean = false,
    val reconnecting: Boolean = false,
    val message: String? = null,
)
