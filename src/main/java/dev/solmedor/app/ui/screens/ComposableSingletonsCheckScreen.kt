/*
 * Holds fixed composable lambdas for a check screen: a loading spinner, two explanation
 * paragraphs, and a restart icon with a second spinner. Each is built once on this object and
 * shared by every composition.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy

// Shared, capture-free composable lambdas used by CheckScreen.
internal object ComposableSingletonsCheckScreen {
    /**
     * Same body as restartSpinner, but a separate instance.
     */
    internal val spinner: @Composable () -> Unit = {
        Spinner()
    }

    /**
     * The ColumnScope receiver lets both paragraphs stack, in order, inside the caller's Column.
     */
    internal val explanation: @Composable ColumnScope.() -> Unit = {
        Body(
            "TV updates sometimes switch apps back on. This checks your TV against what SolmeDor turned off.",
            color = Tidy.ink,
        )
        Body(
            "Restarting checks that everything stays off after a reboot. It takes about 2 minutes.",
            color = Tidy.ink,
        )
    }

    /**
     * A null content description makes this icon decorative; it is tinted ink rather than muted.
     */
    internal val restartIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.RestartAlt,
            contentDescription = null,
            tint = Tidy.ink,
        )
    }

    /**
     * Spinner is called with no arguments, so it draws with its defaults.
     */
    internal val restartSpinner: @Composable () -> Unit = {
        Spinner()
    }
}
