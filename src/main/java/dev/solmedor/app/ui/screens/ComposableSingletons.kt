package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Check
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title

/** Shared composable content used by the screens in TidyScreens. */
@Suppress("UnusedReceiverParameter", "TestFunctionName")
object ComposableSingletons {
    /**
     * Lambdas held in vals of this object are created once and reused on every recomposition. The
     * icon's contentDescription is null, so screen readers skip it as decorative.
     */
    val restoreIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Restore, contentDescription = null, tint = Color.White) }
    val restoreSpinner: @Composable () -> Unit = { Spinner(size = 26.dp) }
    val installSpinner: @Composable () -> Unit = { Spinner(size = 26.dp) }

    // Waiting for the user to confirm the install on the TV.
    val installWait: @Composable ColumnScope.() -> Unit = {
        HeroMascot(size = 130.dp, mood = Mood.SEARCH)
        Title("Press Install on your TV")
        Body("Use the remote to press Install. SolmeDor carries on by itself.")
        // The bubble's icon slot runs installSpinner, a 26 dp spinner, so the bubble shows that work
        // is ongoing while the user acts on the TV.
        Bubble("Waiting for the install\u2026") { installSpinner() }
    }
    val homeSetupSpinner: @Composable () -> Unit = { Spinner(size = 26.dp) }

    // Shown while the new home screen is being set up.
    val homeSetup: @Composable ColumnScope.() -> Unit = {
        HeroMascot()
        // This uses homeSetupSpinner, a separate spinner val of the same size, as the bubble's icon.
        Bubble("Setting up your new home screen\u2026") { homeSetupSpinner() }
        Body("About 30 seconds. Please don't press the remote.")
    }
    val doneCheck: @Composable () -> Unit = { Check(color = Tidy.green, size = 30.dp) }

    // Card row telling the user their home screen is not supported.
    val unsupportedHomeRow: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The description is null because the Text beside it already gives screen readers the
            // message.
            Icon(Icons.Rounded.Home, contentDescription = null, tint = Tidy.muted)
            Spacer(Modifier.width(10.dp))
            Text(
                "Your TV's home screen isn't supported yet",
                color = Tidy.ink,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
