/*
 * Holds fixed composable lambdas as top-level values, each created once: a small spinner and the
 * caches explanation text.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy

/**
 * Size and color are fixed, so every caller shows the same spinner.
 */
internal val spinnerLambda: @Composable () -> Unit = { Spinner(size = 22.dp, color = Color.White) }

/**
 * Must be invoked with a ColumnScope receiver.
 */
internal val moreInfoBodyLambda: @Composable ColumnScope.() -> Unit = {
    Body(
        "Caches are temporary files apps keep to load faster. Clearing them is safe: apps rebuild what they need. " +
            "Your sign-ins, settings and downloads stay.", Tidy.ink
    )
}
