/*
 * Holds prebuilt composable lambdas for a review screen: a note that nothing will be changed, a
 * spinner sized at 26.dp, three paragraphs about apps that are untested on this model, and a row
 * with an icon, two lines of text and a chevron that points to the full app list. The lambdas
 * typed with a ColumnScope receiver have to be invoked inside a Column's content.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.IconBadge
import dev.solmedor.app.ui.Tidy

val reviewBodyNoteLambda: @Composable ColumnScope.() -> Unit = {
    Body("Your backup is saved, but SolmeDor only turns apps off from a list someone has checked on the same model. Nothing will be changed.", color = Tidy.ink)
}

/**
 * Unlike the argument-less Spinner() calls in the rescue lambdas, this one passes an explicit
 * 26.dp.
 */
val reviewSpinnerLambda: @Composable () -> Unit = {
    Spinner(26.dp)
}

/**
 * The three paragraphs are drawn in this order, and each one sets Body's color to Tidy.ink.
 */
val reviewBodiesLambda: @Composable ColumnScope.() -> Unit = {
                            Body("These come from lists for other TVs, not yours. SolmeDor found them installed on your TV, but nobody has tested turning them off on this model.", color = Tidy.ink)
                            Body("None are picked to start with. Only pick apps you know and don't use. Apps SolmeDor protects, like the Play Store, keyboard and TV inputs, are never shown.", color = Tidy.ink)
                            Body("Your backup is saved, so Restore everything turns them back on.", color = Tidy.ink)
                        }

val reviewRowLambda: @Composable ColumnScope.() -> Unit = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(Icons.Rounded.Apps, Tidy.blue)
                Spacer(Modifier.width(12.dp))
                // weight(1f) here resolves against the enclosing Row's scope, so the text column
                // takes whatever width is left after the badge, the 12.dp spacer and the chevron.
                Column(Modifier.weight(1f)) {
                    Text(
                        "All apps on this TV",
                        color = Tidy.ink,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The secondary line uses Tidy.muted with bodyMedium so that it reads as
                    // subordinate to the titleMedium heading above it.
                    Text(
                        "See every app with what it costs your TV, and turn off or uninstall any of them.",
                        color = Tidy.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // A null contentDescription marks the chevron as decorative, so accessibility
                // services skip it and the title text carries the row's meaning.
                Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = Tidy.muted)
            }
        }
