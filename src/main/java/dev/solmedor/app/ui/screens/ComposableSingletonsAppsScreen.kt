package dev.solmedor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import dev.solmedor.app.ui.Tidy

// Shared, capture-free composable lambdas used by AppsScreen.
internal object ComposableSingletonsAppsScreen {
    /**
     * Same icon and placeholder as the all-apps search field, but these are separate instances
     * with their own keys.
     */
    internal val `lambda$1878496716` = composableLambdaInstance(
        1878496716,
        false,
    ) @Composable {
        // A null description makes the icon decorative, so accessibility services skip it.
        Icon(
            Icons.Rounded.Search,
            contentDescription = null,
            tint = Tidy.muted,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_657110709` = composableLambdaInstance(
        -657110709,
        false,
    ) @Composable {
        Text(
            "Search apps",
            color = Tidy.muted,
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Unlike the search icon, this one is described so accessibility services can announce the
     * clear action.
     */
    internal val `lambda$_324369790` = composableLambdaInstance(
        -324369790,
        false,
    ) @Composable {
        Icon(
            Icons.Rounded.Close,
            contentDescription = "Clear search",
            tint = Tidy.muted,
        )
    } as Function2<Composer, Int, Unit>
}
