package dev.solmedor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.solmedor.app.ui.Tidy

// Shared, capture-free composable lambdas used by AppsScreen.
internal object ComposableSingletonsAppsScreen {
    /**
     * Same icon and placeholder as the all-apps search field, but these are separate instances.
     */
    internal val searchIcon: @Composable () -> Unit = {
        // A null description makes the icon decorative, so accessibility services skip it.
        Icon(
            Icons.Rounded.Search,
            contentDescription = null,
            tint = Tidy.muted,
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            "Search apps",
            color = Tidy.muted,
        )
    }

    /**
     * Unlike the search icon, this one is described so accessibility services can announce the
     * clear action.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = "Clear search",
            tint = Tidy.muted,
        )
    }
}
