/*
 * Shows the outcome of checking a TV after a tidy, driven entirely by a CheckState snapshot and
 * the callbacks passed in. CheckScreen chooses between a restart-in-progress view, a running
 * spinner and the report's results. It hands lists of package names to PackageCard and the summary
 * text to ResultCard. Every action goes back out through the lambdas, and the screen keeps no
 * state of its own, so each new CheckState simply recomposes it. Package names are shown from the
 * caller's labels map, falling back to AppLabels.label.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import dev.solmedor.app.CheckState
import dev.solmedor.app.RestoreUi
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.CardBox
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.MoreInfo
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.SafetyBanner
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TopBar
import dev.solmedor.core.lists.AllApps
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.ops.CheckReport

/** My TV → Check my TV. */
@Composable
fun CheckScreen(
    s: CheckState,
    tvName: String?,
    labels: Map<String, String>,
    onRetidy: () -> Unit,
    onRebootTest: () -> Unit,
    onRecheck: () -> Unit,
    onBack: () -> Unit,
    onTurnOnRemoteHelper: (String) -> Unit = {},
) {
    val report = s.report
    // busy is true during the restart test or a check run. It hides the restart button and the
    // "Check again" link, and swaps each remote "Turn on" link for a spinner, so no second action
    // can start mid-run.
    val busy = s.rebooting != null || s.running
    ScreenFrame(
        top = { TopBar("My TV", onBack, tvName) },
        bottom = {
            if (s.rebooting == null) {
                // The re-tidy button is shown whenever the report lists packages to turn off, even
                // while busy. During a re-tidy it stays visible but disabled, with its label
                // changed.
                if (report != null && report.toTidy.isNotEmpty()) {
                    BigButton(
                        if (s.retidying) "Turning off…" else "Turn these off again",
                        onClick = onRetidy, color = Tidy.green,
                        enabled = !s.retidying,
                    )
                }
                if (!busy) {
                    BigButton("Restart the TV and check", onClick = onRebootTest,
                        color = Color.White, textColor = Tidy.ink,
                        leading = { Text("↻") })
                    Text("Checks it all stays off. About 2 minutes.", color = Tidy.muted,
                        style = MaterialTheme.typography.bodyMedium)
                }
                // "Check again" only appears when nothing is left to turn off, so it never sits
                // beside the re-tidy button.
                if (report != null && report.toTidy.isEmpty() && !busy) {
                    TextLink("Check again", onRecheck)
                }
            }
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Title("Check my TV", Modifier.weight(1f))
            MoreInfo("Check my TV") {
                Text("Turns the TV off and on again, to make sure the bloatware " +
                    "stays off. Do this once after you tidy.")
            }
        }
        // s.rebooting serves both as the flag and as the status text. While it is set, only the
        // mascot and bubble show, and the report, remote card and message are hidden.
        if (s.rebooting != null) {
            HeroMascot(size = 120.dp, mood = Mood.SEARCH)
            Bubble(s.rebooting) { Spinner() }
        } else {
            // running and report are not exclusive, so the spinner can sit above the previous
            // report.
            if (s.running) Bubble("Checking your TV…") { Spinner() }
            if (report != null) {
                if (report.allGood) {
                    ResultCard(Mood.HAPPY, "All tidy",
                        "${report.stillOff} still off", Tidy.greenSoft, Tidy.greenInk)
                } else {
                    // For example, backOn 2 and newOnList 1 give total 3 and "3 apps to turn off".
                    // With both lists empty but allGood false, total is 0 and the title is "Home
                    // screen changed".
                    val total = report.backOn.size + report.newOnList.size
                    ResultCard(Mood.WORRIED,
                        when (total) { 0 -> "Home screen changed"; 1 -> "1 app to turn off"; else -> "$total apps to turn off" },
                        "${report.stillOff} still off", Tidy.amber, Tidy.amberInk)
                    if (report.backOn.isNotEmpty()) {
                        PackageCard("Switched back on", "Usually after a TV update.",
                            report.backOn, labels)
                    }
                    if (report.newOnList.isNotEmpty()) {
                        PackageCard("New since your last tidy", null, report.newOnList, labels)
                    }
                    if (report.homeChanged) Note(
                        "Your TV's old home screen took over again. Open Home screen on My TV to switch back.")
                }
            }
            // This card is independent of allGood, so it can appear under the "All tidy" card as
            // well.
            if (report != null && report.remoteOff.isNotEmpty()) {
                Outline {
                    Text("Remote features are off", color = Tidy.ink,
                        style = MaterialTheme.typography.titleMedium)
                    Text("Turned off, so the remote's mic or shortcut buttons may not work. " +
                        "Turn them on to get them back.",
                        color = Tidy.muted, style = MaterialTheme.typography.bodyMedium)
                    Column(Modifier.padding(top = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (pkg in report.remoteOff) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // The caller's labels map wins, and AppLabels.label is used
                                    // only for packages missing from it.
                                    Text(labels[pkg] ?: AppLabels.label(pkg), color = Tidy.ink,
                                        style = MaterialTheme.typography.bodyLarge)
                                    // The trade-off line only appears for packages that have an
                                    // entry in AllApps.TRADE_OFFS.
                                    AllApps.TRADE_OFFS[pkg]?.let {
                                        Text(it, color = Tidy.muted, style = MaterialTheme.typography.bodyMedium)
                                    }
                                }
                                // busy here covers a running check or restart, not a turn-on in
                                // progress for this row.
                                if (busy) Spinner()
                                else TextLink("Turn on", { onTurnOnRemoteHelper(pkg) })
                            }
                        }
                    }
                }
            }
            // An ok message shows as a SafetyBanner, and any other message shows as a Note.
            s.message?.let { m ->
                if (m.ok) SafetyBanner(m.message) else Note(m.message)
            }
        }
    }
}

/**
 * Summary card with the mood image at 72dp beside a headline and a subline, both drawn in ink on
 * the given background color.
 */
@Composable
private fun ResultCard(mood: Mood, title: String, sub: String, color: Color, ink: Color) {
    CardBox(color = color) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(mood.res), mood.description, Modifier.size(72.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = ink, style = MaterialTheme.typography.headlineMedium)
                Text(sub, color = ink, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Lists each package in the given order as an icon plus label. The note line is left out when note
 * is null.
 */
@Composable
private fun PackageCard(title: String, note: String?, pkgs: List<String>,
                        labels: Map<String, String>) {
    Outline {
        Text(title, color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
        note?.let { Text(it, color = Tidy.muted, style = MaterialTheme.typography.bodyMedium) }
        // heightIn with only a minimum keeps at least a 10dp gap before the list.
        Spacer(Modifier.heightIn(min = 10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (pkg in pkgs) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(pkg, labels[pkg] ?: AppLabels.label(pkg), size = 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(labels[pkg] ?: AppLabels.label(pkg), color = Tidy.ink,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
