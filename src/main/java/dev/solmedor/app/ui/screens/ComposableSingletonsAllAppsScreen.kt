/*
 * Holds fixed composable lambdas for an all-apps screen: the search field's leading icon,
 * placeholder and clear icon, plus the parts of an uninstall confirmation dialog (title,
 * explanation, confirm and cancel labels). Each is a val on an object, so it is built once and
 * reused by every composition. Colors come from Tidy, and text styles are read from MaterialTheme
 * when the lambda runs, so they follow the theme in effect at the call site.
 */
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

import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Tidy

// Shared, capture-free composable lambdas used by AllAppsScreen.
internal object ComposableSingletonsAllAppsScreen {
    /** The body captures nothing, so one instance serves every composition. */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Search,
            contentDescription = null,
            tint = Tidy.muted,
        )
    }

    /**
     * Uses the same muted color as the search icon, so the empty field's hint and icon look alike.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            "Search apps",
            color = Tidy.muted,
        )
    }

    /**
     * Unlike searchIcon, this one has a content description, so accessibility services announce
     * it.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = "Clear search",
            tint = Tidy.muted,
        )
    }

    /**
     * The RowScope receiver means the label can only be placed in a Row-scoped slot; red sets it
     * apart from the blue Cancel label.
     */
    internal val uninstallForGoodLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Uninstall for good",
            color = Tidy.red,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Uses titleLarge, one step above the titleMedium used by both action labels.
     */
    internal val uninstallTitle: @Composable () -> Unit = {
        Text(
            "Uninstall apps you installed?",
            color = Tidy.ink,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * Uses the same titleMedium style as the uninstall label so the two actions match in size.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel",
            color = Tidy.blue,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Emits three Body paragraphs, in this order, into the caller's Column: turn off, uninstall,
     * then apps the user installed.
     */
    internal val uninstallExplanation: @Composable ColumnScope.() -> Unit = {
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
    }
}
