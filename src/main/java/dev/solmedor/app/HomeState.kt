package dev.solmedor.app

import dev.solmedor.core.lists.HomeApp

/** The states of the home screen flow. */
sealed interface HomeState {
    /** The home screen offer: dock options, the chosen ones and the home app to use. */
    data class Offer(
        val options: List<DockApp> = emptyList(),
        val chosen: List<String> = emptyList(),
        val app: HomeApp = HomeApp.SIMPLE,
        /** The home apps that can be offered. */
        val available: List<HomeApp> = listOf(HomeApp.SIMPLE),
        val styledIsHome: Boolean = false,
        val untested: Boolean = false,
    ) : HomeState

    /** The home screen is running. */
    data object Running : HomeState

    /** Waiting for the Play Store to install [app]. */
    data class WaitingForPlayStore(val app: HomeApp) : HomeState

    /**
     * Choosing a look; [look] holds the look being applied, the current one and the last result.
     */
    data class Look(
        val look: LookState,
        /** The state Back returns to. */
        val back: HomeState? = null,
    ) : HomeState

    /**
     * A problem to show; [action] stays null and [rescue] empty unless given.
     */
    data class Problem(
        val message: String,
        val worried: Boolean,
        val action: HomeAction? = null,
        val rescue: List<String> = emptyList(),
    ) : HomeState

    /**
     * The home app is installed; [app] defaults to SIMPLE, as in [Offer].
     */
    data class Installed(
        val app: HomeApp = HomeApp.SIMPLE,
    ) : HomeState

}
