/*
 * Draws the ad-blocking screen from an AdsState snapshot and reports taps through callbacks,
 * holding no state of its own. The bottom button and the body both branch on the provider of the
 * current DNS: a non-null provider means blocking is on. First taps call onBlock with false. While
 * the state holds a pending confirmReplace provider, a prompt appears whose "Replace it" calls
 * onBlock again with that provider and true, and whose "Keep it" calls onCancelReplace. Loading
 * and unsupported TVs get no bottom button, and their body stops early.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.solmedor.app.AdsState
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.CardBox
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.SafetyBanner
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TopBar
import dev.solmedor.app.ui.Tidy
import dev.solmedor.core.ops.AdBlockProvider

/** Block ads: turns ad blocking on or off and offers the family version.
 *  All state/logic lives in [AdsState]/onBlock/onUnblock — this draws it and reports taps. */
@Composable
fun AdBlockScreen(
    s: AdsState,
    tvName: String?,
    onBlock: (AdBlockProvider, Boolean) -> Unit,
    onUnblock: () -> Unit,
    onCancelReplace: () -> Unit,
    onBack: () -> Unit,
) {
    val cur = s.dns
    // Null either when no DNS info is present or when it has no provider, so both cases show the
    // turn-on flow.
    val on = cur?.provider
    ScreenFrame(
        top = { TopBar("My TV", onBack, tvName) },
        bottom = {
            when {
                // This branch comes first, so the button is hidden while loading or unsupported
                // even if a provider is already set; the body's early returns below match this.
                s.loading || !s.supported -> {}
                on != null -> BigButton(
                    if (s.busy) "Turning off…" else "Turn off ad blocking",
                    onUnblock, color = Color.White, textColor = Tidy.ink,
                    enabled = !s.busy,
                )
                else -> BigButton(
                    if (s.busy) "Turning on…" else "Block ads and trackers",
                    { onBlock(AdBlockProvider.ADS, false) },
                    color = Tidy.green,
                    enabled = !s.busy,
                )
            }
        },
    ) {
            Title("Block ads")

            // The spinner is drawn before the early returns, so it stays visible while the rest of
            // the body is skipped.
            if (s.loading) {
                Row(
                    Modifier.padding(vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spinner(26.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Checking your TV…", color = Tidy.muted, style = MaterialTheme.typography.bodyLarge)
                }
            }

            // Placed before the early returns, so a success or error message still shows on an
            // unsupported TV or during loading.
            s.message?.let { m ->
                if (m.ok) SafetyBanner(m.message)
                else Note(m.message, color = Tidy.redSoft, textColor = Tidy.red)
            }

            if (!s.supported) {
                Note("This TV is too old for ad blocking. It needs Android 9 or newer.")
                // Returns only from the content lambda, so the title, any message and this note
                // stay and every later card is skipped.
                return@ScreenFrame
            }
            // On a supported TV that is still loading, the body ends after the spinner and any
            // message.
            if (s.loading) return@ScreenFrame

            if (on != null) SafetyBanner("Ad blocking is on (${on.blurb}).")

            // Tell the user up front when this TV already has its own "Private DNS".
            if (cur != null && cur.someoneElses)
                // Shown whenever the current DNS belongs to someone else, whether or not blocking
                // is on, so the note can sit alongside the "on" banner.
                Note("This TV already uses its own Private DNS (${cur.host}). Turning this on replaces it, and turning it off puts it back.")

            // Another Private DNS is already set — ask before replacing it.
            s.confirmReplace?.let { pending ->
                Outline {
                    Text("Replace the DNS this TV already uses?", color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Sends the provider that was waiting for approval with true, where every
                        // other tap sends false, so the family and ads choices both reach this
                        // step unchanged.
                        BigButton("Replace it", { onBlock(pending, true) },
                            modifier = Modifier.weight(1f), color = Tidy.green)
                        BigButton("Keep it", onCancelReplace,
                            modifier = Modifier.weight(1f), color = Color.White, textColor = Tidy.ink)
                    }
                }
            }

            CardBox(color = Tidy.greenSoft) {
                Text("What it blocks", fontWeight = FontWeight.SemiBold)
                Body("Ads in apps and most apps that show ads or leak your browsing — with no app to install.")
            }
            CardBox(color = Tidy.amber) {
                Text("Changes the TV's Private DNS to a public resolver where your setting allows.", color = Tidy.muted)
            }
            Body("A few free apps may stop working if they need their ads to load. Turn it off any time.", Tidy.muted)

            // Offer the family version only while blocking is off and nothing is in progress.
            if (on == null && !s.busy) {
                // Hidden while busy so a second provider can't be requested during a switch; the
                // bottom button is disabled for the same span.
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Also block adult sites?", color = Tidy.muted, style = MaterialTheme.typography.bodyMedium)
                    // Uses false like the main button, so it takes the same path, including the
                    // replace prompt.
                    TextLink("Use the family version", { onBlock(AdBlockProvider.FAMILY, false) })
                }
            }
    }
}
