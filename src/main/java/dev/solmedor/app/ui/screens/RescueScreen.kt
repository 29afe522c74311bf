/*
 * Renders the rescue flow from one RescueState snapshot, using the same priority in both slots: a
 * result first, then gaveUp, then restoring, then searching. That keeps the bottom actions and the
 * body content in step. The screen holds no state of its own, and every action goes out through
 * onStop, onTryAgain or onDone.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import dev.solmedor.app.RescueState
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.IconBadge
import dev.solmedor.app.ui.MoreInfo
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.SafetyBanner
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TvCard

/**
 * Emergency Restore: guides the user while the app keeps trying to reach the TV after a
 * change left it unresponsive, then shows whether everything could be put back.
 */
@Composable
fun RescueScreen(
    s: RescueState,
    onStop: () -> Unit,
    onTryAgain: () -> Unit,
    onDone: () -> Unit,
) {
    val result = s.result
    // True only when there is no result, no give-up and no restore running; while restoring this
    // is false, so the bottom when matches nothing and shows no action.
    val isSearching = result == null && !s.gaveUp && !s.restoring

    ScreenFrame(top = { TextLink("Back", onStop, icon = Icons.AutoMirrored.Rounded.ArrowBack) }, bottom = {
        when {
            // A result outranks gaveUp and restoring; only a failed result (ok false) adds the
            // retry link beside Done.
            result != null -> {
                BigButton("Done", onDone)
                if (!result.ok) TextLink("Try again", onTryAgain)
            }
            // Reached only when result is null; here retrying becomes the primary button and Back
            // still calls onStop.
            s.gaveUp -> {
                BigButton("Try again", onTryAgain)
                TextLink("Back", onStop)
            }
            // Restoring — nothing to do but wait
            isSearching -> TextLink("Stop trying", onStop)
        }
    }) {
        Title("TV stuck after a change?")
        // The TV card appears only when a tv is known; when it is null, it is skipped in every
        // state.
        s.tv?.let {
            TvCard(it.title, it.model)
        }

        when {
            result != null -> {
                // Mood and message style both follow result.ok: CHEER with a SafetyBanner when
                // true, WORRIED with a plain Note when false.
                HeroMascot(mood = if (result.ok) Mood.CHEER else Mood.WORRIED, size = 120.dp)
                if (result.ok) SafetyBanner(result.message) else Note(result.message)
            }
            s.gaveUp -> {
                HeroMascot(mood = Mood.WORRIED, size = 120.dp)
                Note("Your TV didn't answer for 10 minutes. Check it's on and on the same network, then try again.")
            }
            s.restoring -> {
                Bubble("Your TV answered. Turning everything back on…") {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
            else -> {
                HeroMascot(mood = Mood.SEARCH, size = 120.dp)
                // attempts is read on each recomposition, so the label follows whatever count
                // RescueState carries.
                Bubble("Trying to reach your TV… attempt ${s.attempts}") {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                StepCard(Icons.Rounded.PowerSettingsNew, Tidy.orange, "Unplug the TV for 10 seconds")
                StepCard(Icons.Rounded.Wifi, Tidy.blue, "Keep your phone on the same Wi-Fi")
                StepCard(Icons.Rounded.Restore, Tidy.green, "SolmeDor puts everything back")

                // The longer explanation stays collapsed behind the link and exists only in the
                // searching branch.
                MoreInfo(
                    title = "TV stuck after a change?",
                    link = "More about this",
                ) {
                    Text(
                        "Some changes (for example, the simplified remote) make LG reboot the TV. " +
                            "During that reboot the TV can't respond to SolmeDor, and anything we " +
                            "sent then would be silently lost. Once the TV boots again we " +
                            "automatically reapply your entire before-SolmeDor snapshot, so nothing " +
                            "your kids changed is lost and nothing of yours is restored incorrectly.",
                        color = Tidy.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Lays out one checklist row: a 44 dp coloured badge, a 14 dp gap, then the text, vertically
 * centred inside an Outline.
 */
@Composable
private fun StepCard(icon: ImageVector, color: Color, text: String) {
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, color, size = 44.dp)
            Spacer(Modifier.width(14.dp))
            Text(text, color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
        }
    }
}
