package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy

// Shared, capture-free composable lambdas used by CheckScreen.
internal object ComposableSingletonsCheckScreen {
    /**
     * Same body as the later Spinner lambda, but a separate instance with its own key.
     */
    internal val `lambda$_904984487` = composableLambdaInstance(
        -904984487,
        false,
    ) @Composable {
        Spinner()
    } as Function2<Composer, Int, Unit>

    /**
     * The ColumnScope receiver stacks the two paragraphs in the caller's column. The "about 2
     * minutes" is the restart wait shown to the user.
     */
    internal val `lambda$_1943927351` = composableLambdaInstance(
        -1943927351,
        false,
    ) @Composable { _: ColumnScope ->
        Body(
            "TV updates sometimes switch apps back on. This checks your TV against what SolmeDor turned off.",
            color = Tidy.ink,
        )
        Body(
            "Restarting checks that everything stays off after a reboot. It takes about 2 minutes.",
            color = Tidy.ink,
        )
    } as Function3<ColumnScope, Composer, Int, Unit>

    internal val `lambda$731115311` = composableLambdaInstance(
        731115311,
        false,
    ) @Composable {
        // A null description makes the icon decorative, so accessibility services skip it.
        Icon(
            Icons.Rounded.RestartAlt,
            contentDescription = null,
            tint = Tidy.ink,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1421461264` = composableLambdaInstance(
        1421461264,
        false,
    ) @Composable {
        Spinner()
    } as Function2<Composer, Int, Unit>
}
