package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.solmedor.app.DebugCheck
import dev.solmedor.app.DoneState
import dev.solmedor.app.RestoreUi
import dev.solmedor.app.TvSummary
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.ChipRow
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.LocalAppActions
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.SafetyBanner
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TvCard
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.ops.offByUs

/** The end of a tidy or a restore: what changed, turning things back on, and closing debugging. */
@Composable
fun DoneScreen(
    tv: TvSummary?,
    s: DoneState,
    disabledCount: Int,
    isRestore: Boolean,
    labels: Map<String, String>,
    onRestoreEverything: () -> Unit,
    onTurnDebugOff: () -> Unit,
    onHelp: () -> Unit,
    onStartOver: () -> Unit,
    onTurnOn: (String) -> Unit,
    onHome: () -> Unit,
) {
    val actions = LocalAppActions.current
    val restoring = s.restore is RestoreUi.Running
    val off = s.records.offByUs()
    ScreenFrame(bottom = {
        if (isRestore) {
            BigButton("Restore everything", onRestoreEverything, color = Tidy.green, enabled = !restoring && off.isNotEmpty(), leading = ComposableSingletons.restoreIcon)
        } else {
            BigButton("Share my card", { actions.shareCard() })
        }
        TextLink("Back to my TV", onHome)
    }) {
        if (isRestore) {
            HeroMascot()
            Title("Put things back")
            Body("Turn back on the apps SolmeDor turned off, one by one or all at once.")
        } else {
            HeroMascot(mood = Mood.CHEER)
            Bubble("All done!", Tidy.greenSoft, Tidy.greenInk, leading = ComposableSingletons.doneCheck)
            tv?.let { TvCard(it.title, it.model) }
            Body("$disabledCount apps turned off.", Tidy.ink)
            s.freedMb?.takeIf { it > 0 }?.let { Body("About $it MB of memory back.", Tidy.ink) }
            if (s.newHome) Body("Your new home screen is on. Press Home on the remote to see it.", Tidy.ink)
            if (s.homeUntested) UntestedHomeCard()
            TextLink("Rate SolmeDor", { actions.rate() }, color = Tidy.muted, small = true)
        }
        when (val r = s.restore) {
            is RestoreUi.Running -> Bubble("Turning apps back on…", leading = ComposableSingletons.restoreSpinner)
            is RestoreUi.Finished -> if (r.ok) SafetyBanner(r.message) else Note(r.message)
            else -> {}
        }
        s.turnOnNote?.let { if (it.ok) SafetyBanner(it.message) else Note(it.message) }
        if (off.isNotEmpty()) Outline {
            Text("Turned off by SolmeDor", style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
            for (pkg in off.filterNot { Launchers.isHomeApp(it) }) {
                val label = labels[pkg] ?: AppLabels.label(pkg)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(pkg, label, 34.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
                    if (pkg in s.turningOn) Spinner() else TextLink("Turn on", { onTurnOn(pkg) }, small = true)
                }
            }
            if (!isRestore) TextLink("Turn everything back on", onRestoreEverything, small = true)
        }
        Outline {
            Text("Close the door behind you", style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
            when (s.debugging) {
                DebugCheck.UNKNOWN -> {
                    Body("When you are finished, turn off Wireless debugging (or ADB debugging) in the TV's Developer options.")
                    BigButton("I turned it off", onTurnDebugOff, color = Tidy.blueSoft, textColor = Tidy.ink)
                }
                DebugCheck.CHECKING -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Spinner()
                    Spacer(Modifier.width(10.dp))
                    Body("Checking…")
                }
                DebugCheck.OFF -> SafetyBanner("Debugging is off. Your TV is closed again.")
                DebugCheck.STILL_ON -> {
                    Note("Debugging is still on. Turn it off in Developer options, then check again.")
                    TextLink("Check again", onTurnDebugOff)
                }
            }
        }
        ChipRow(center = true) {
            TextLink("Start over", onStartOver, color = Tidy.muted, small = true)
            TextLink("Share logs", onHelp, color = Tidy.muted, small = true)
        }
    }
}
