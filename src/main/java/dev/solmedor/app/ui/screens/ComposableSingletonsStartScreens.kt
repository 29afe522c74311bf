/*
 * Holds the start screens' fixed composable content as top-level lambdas, each created once and
 * reused. Receivers differ: the cancel label needs a RowScope and the unsupported-brands frame a
 * ColumnScope, so each fits only where that scope exists; the rest take no receiver.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.InfoChip
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title

/**
 * Passes null as the content description, so screen readers skip the icon.
 */
internal val tvIconLambda: @Composable () -> Unit = { Icon(Icons.Rounded.Tv, null, tint = Color.White) }

/**
 * Draws nothing; usable where a composable slot must be filled but should show nothing.
 */
internal val emptyLambda: @Composable () -> Unit = { }

internal val stuckTitleLambda: @Composable () -> Unit = { Text("Which TV is stuck?") }

internal val cancelLabelLambda: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Emits three chips with no layout of its own, so the caller's container arranges them.
 */
internal val chipsLambda: @Composable () -> Unit = {
    InfoChip(Icons.Rounded.Favorite, "Free")
    InfoChip(Icons.Rounded.Shield, "Never deletes")
    InfoChip(Icons.Rounded.Backup, "Backup first")
}

/**
 * The order here is the vertical order inside the caller's column.
 */
internal val unsupportedFrameLambda: @Composable ColumnScope.() -> Unit = {
    HeroMascot(worried = true)
    Title("Samsung and LG aren't supported")
    Body(
        "Samsung TVs run Tizen and LG TVs run webOS. Neither lets a phone switch apps off the way Android TV does, " +
            "so SolmeDor can't help with them."
    )
    Note(
        "If your Samsung or LG has a Chromecast, Fire TV stick or Google TV streamer plugged in, pick that one instead.",
        color = Tidy.blueSoft, textColor = Tidy.ink
    )
}
