package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Tidy

// Shared, capture-free composable lambdas used by AllAppsScreen.
internal object ComposableSingletonsAllAppsScreen {
    /**
     * Passing false for tracked works here because the body captures nothing, so there is no input
     * to watch for recomposition.
     */
    internal val `lambda$1748373522` = composableLambdaInstance(
        1748373522,
        false,
    ) @Composable {
        // A null description marks the icon as decorative, so accessibility services skip it.
        Icon(
            Icons.Rounded.Search,
            contentDescription = null,
            tint = Tidy.muted,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_889485517` = composableLambdaInstance(
        -889485517,
        false,
    ) @Composable {
        Text(
            "Search apps",
            color = Tidy.muted,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1474032125` = composableLambdaInstance(
        1474032125,
        false,
    ) @Composable {
        // The clear icon has a description so accessibility services can announce the action.
        Icon(
            Icons.Rounded.Close,
            contentDescription = "Clear search",
            tint = Tidy.muted,
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Takes a RowScope receiver, so it fits a slot whose content is laid out in a row. Red marks
     * the destructive choice.
     */
    internal val `lambda$_1353459800` = composableLambdaInstance(
        -1353459800,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "Uninstall for good",
            color = Tidy.red,
            style = MaterialTheme.typography.titleMedium,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1669432431` = composableLambdaInstance(
        1669432431,
        false,
    ) @Composable {
        Text(
            "Uninstall apps you installed?",
            color = Tidy.ink,
            style = MaterialTheme.typography.titleLarge,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$2125460266` = composableLambdaInstance(
        2125460266,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "Cancel",
            color = Tidy.blue,
            style = MaterialTheme.typography.titleMedium,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Three paragraphs with a ColumnScope receiver. They state that user-installed apps can only
     * be uninstalled, and that this is permanent.
     */
    internal val `lambda$590603226` = composableLambdaInstance(
        590603226,
        false,
    ) @Composable { _: ColumnScope ->
        Body(
            "Turn off hides the app and stops it. One tap brings it back.",
            color = Tidy.ink,
        )
        Body(
            "Uninstall frees storage. Apps that came with the TV stay on its system part, so Restore reinstalls them.",
            color = Tidy.ink,
        )
        Body(
            "Apps you installed always uninstall: that's the only way to remove them, and it's permanent.",
            color = Tidy.ink,
        )
    } as Function3<ColumnScope, Composer, Int, Unit>
}
