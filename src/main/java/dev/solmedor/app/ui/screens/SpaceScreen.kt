/*
 * Draws a storage screen entirely from the SpaceState snapshot and callbacks passed in, so it
 * holds no state of its own and redraws whatever the caller supplies. While loading, it shows a
 * reading spinner and hides the bottom button, the storage card and the cache list. Once loaded,
 * it shows a used-space bar, a cache chip and a per-app cache list. The bottom button calls
 * onClear, and the caller then reports progress back through s.clearing, s.progressMb and
 * s.message.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.solmedor.app.SpaceState
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.CardBox
import dev.solmedor.app.ui.InfoChip
import dev.solmedor.app.ui.MoreInfo
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.SafetyBanner
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TopBar
import dev.solmedor.core.lists.AppLabels

import java.util.Locale

/** Megabytes as gigabytes with one decimal. */
private fun gb(mb: Int): String = String.format(Locale.US, "%.1f", mb / 1024.0)

/** "My TV" → clear caches. */
@Composable
fun SpaceScreen(
    s: SpaceState,
    tvName: String?,
    labels: Map<String, String>,
    onClear: () -> Unit,
    onBack: () -> Unit,
) {
    // ScreenFrame gets the top bar and the bottom button slot as lambdas, and the trailing lambda
    // is the scrolling body.
    ScreenFrame(
        top = { TopBar("My TV", onBack, tvName) },
        bottom = {
            // While clearing, the button is disabled and shows progress instead.
            if (!s.loading) {
                BigButton(
                    text =
                        when {
                            // Label choice, traced: not clearing gives "Clear all caches";
                            // clearing with progressMb 0 gives "Clearing…"; clearing with
                            // progressMb 350 gives "Freed 350 MB…".
                            !s.clearing -> "Clear all caches"
                            // Freed-so-far only once the number is going up.
                            s.progressMb > 0 -> "Freed ${s.progressMb} MB…"
                            else -> "Clearing…"
                        },
                    onClick = onClear,
                    color = Tidy.green,
                    enabled = !s.clearing,
                    trailing = if (s.clearing) { { Spinner(28.dp) } } else null,
                )
            }
        },
    ) {
        // Title takes all remaining width through weight 1f, which pushes the MoreInfo control to
        // the row's right end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Title("Free up space", Modifier.weight(1f))
            MoreInfo(title = "Caches") {
                Text(
                    "Caches are temporary files apps keep to load faster. Android rebuilds them as needed.",
                    color = Tidy.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Only this row and the outcome message can appear while loading, because the card and the
        // list below both check !s.loading.
        if (s.loading) {
            Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Spinner(26.dp)
                Spacer(Modifier.width(12.dp))
                Text("Reading your TV's storage…", color = Tidy.muted, style = MaterialTheme.typography.bodyLarge)
            }
        }
        // The final outcome.
        val clearDone = s.message
        // The message is shown whether or not loading is true; ok picks the reassuring
        // SafetyBanner, otherwise a red Note with the same text.
        if (clearDone != null) {
            if (clearDone.ok) SafetyBanner(clearDone.message) else Note(clearDone.message, Tidy.redSoft, Tidy.red)
        }

        // Copying the property into a local val lets the null check below narrow it to non-null
        // inside the card.
        val storage = s.storage
        if (!s.loading && storage != null) {
            CardBox(color = Tidy.blueSoft) {
                val free = storage.freeMb
                val total = storage.totalMb
                // The total > 0 check guards the division below against zero, so a reported total
                // of 0 falls through to the unknown-size text.
                if (free != null && total != null && total > 0) {
                    // Example: total 8192 and free 2048 give used 6144 and progress 0.75; if free
                    // exceeds total, used goes negative and coerceIn clamps the bar to 0.
                    val used = total - free
                    LinearProgressIndicator(
                        progress = { (used.toFloat() / total).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(99.dp)),
                        color = Tidy.blue,
                        trackColor = Color.White,
                    )
                    // gb divides by 1024 and formats with Locale.US, so the decimal separator is
                    // always a dot; for example, free 2560 and total 8192 read "2.5 GB free of 8.0
                    // GB".
                    Text(
                        "${gb(free)} GB free of ${gb(total)} GB",
                        modifier = Modifier.padding(top = 10.dp),
                        color = Tidy.ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                } else {
                    // Some boxes won't report totals; don't invent a percentage.
                    Text("Storage size unknown", color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
                }
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                    // The chip text follows s.estimated, not cacheMb: when estimated is false it
                    // says "cleared" even if cacheMb is non-zero.
                    InfoChip(
                        Icons.Rounded.Storage,
                        if (s.estimated) "Caches: about ${storage.cacheMb} MB" else "Caches: cleared",
                        Color.White,
                        Tidy.ink,
                    )
                }
                // This note only appears while clearing, below the chip and inside the same card.
                if (s.clearing) {
                    Text(
                        "Android is clearing caches in the background. The free space above updates as it goes.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Tidy.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // The per-app breakdown behind the "Caches" total.
        val top = s.topCache
        // The list shows entries in the iteration order of s.topCache; nothing here sorts or trims
        // them.
        if (!s.loading && top.isNotEmpty()) {
            Outline {
                Text("Biggest caches", color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
                Text(
                    "As of Android's last count, which it refreshes about once a day.",
                    color = Tidy.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each entry destructures into a package name and a size in megabytes.
                    for ((pkg, mb) in top) {
                        // Prefer the label passed in; fall back to the built-in names.
                        val label = labels[pkg] ?: AppLabels.label(pkg)
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 40.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // AppIcon receives the package and label; the row's minimum height of
                            // 40 dp leaves room for this 36 dp icon.
                            AppIcon(pkg, label, size = 36.dp)
                            Spacer(Modifier.width(12.dp))
                            // Weight 1f lets a long name wrap to two lines and then end in an
                            // ellipsis, while the size text keeps its full width at the row's end.
                            Text(
                                label,
                                Modifier.weight(1f),
                                color = Tidy.ink,
                                style = MaterialTheme.typography.bodyLarge,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                            Spacer(Modifier.width(8.dp))
                            // Keep the size on one line.
                            Text(
                                "$mb MB",
                                color = Tidy.muted,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
