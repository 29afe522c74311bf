/*
 * Shows a modal dialog asking for a star rating, with a mascot, a headline, a row of five tappable
 * stars and a "Maybe later" link. The chosen count is held in remembered state inside the dialog
 * content and drives which stars are filled. Each tap both updates that state and reports the
 * count to the caller, while every way of dismissing goes to the same later callback.
 */
package dev.solmedor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** Lowest star count treated as a happy rating. */
const val HAPPY_STARS = 4

/** Dialog asking for a 1-5 star rating; [onRate] is called on each tap, [onLater] on dismiss. */
@Composable
fun RatingPrompt(onRate: (Int) -> Unit, onLater: () -> Unit) {
    // Back presses and taps outside the dialog call onLater, the same callback as the "Maybe
    // later" link.
    Dialog(onDismissRequest = onLater) {
        CardBox(color = Tidy.card) {
            // Starts at 0 so every star is outlined until the first tap, and the state resets
            // whenever the dialog leaves composition.
            var picked by remember { mutableIntStateOf(0) }
            Column(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                HeroMascot(mood = Mood.CHEER, size = 110.dp)
                Text(
                    "Enjoying SolmeDor?",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Tidy.ink,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Tap a star. It helps other people find the app.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Tidy.muted,
                    textAlign = TextAlign.Center,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Counting from 1 makes i the star count itself, so it is passed straight to
                    // onRate without any offset.
                    for (i in 1..5) {
                        // Stars up to the picked one are filled, so picking 3 fills stars 1 to 3
                        // and outlines 4 and 5.
                        val filled = i <= picked
                        // The icon's own description is null because the semantics modifier below
                        // gives each star a label such as "1 star" or "3 stars". The click lambda
                        // is remembered per star and per onRate. It sets picked before calling
                        // onRate, so every tap reports again, including repeated taps on the same
                        // star.
                        Icon(
                            imageVector = if (filled) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                            contentDescription = null,
                            tint = Tidy.orange,
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .clickable(role = Role.Button, onClick = remember(i, onRate) { { picked = i; onRate(i) } })
                                .semantics { contentDescription = "$i ${if (i == 1) "star" else "stars"}" }
                                .padding(4.dp),
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                // This is a second path to onLater that never reports a rating.
                TextLink("Maybe later", onClick = onLater, color = Tidy.muted, underline = true)
            }
        }
    }
}
