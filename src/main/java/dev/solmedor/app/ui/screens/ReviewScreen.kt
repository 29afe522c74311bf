/*
 * Builds the review screen, where the user picks which apps to turn off after a backup has been
 * made. ReviewScreen reads one ReviewState and shows different content depending on it: only the
 * backup status until the backup is saved, a "no tested list" message when `noList` is set, or
 * otherwise the group cards, the extra apps, the kept list and a link to all apps. The selection
 * is not held here. Chips read the `selected` set of package IDs and report taps through the
 * callbacks, so the caller owns and updates that set. The only local state is each chip's
 * long-press details flag. Group cards and the more-apps card both loop over `Group.entries`, so
 * both appear in the enum's declaration order.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solmedor.app.BackupStatus
import dev.solmedor.app.ReviewState
import dev.solmedor.app.ui.AppDetailsSheet
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.CardBox
import dev.solmedor.app.ui.ChipRow
import dev.solmedor.app.ui.IconBadge
import dev.solmedor.app.ui.InfoChip
import dev.solmedor.app.ui.MoreInfo
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.Toggle
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.core.lists.Candidate
import dev.solmedor.core.lists.Group

/**
 * Maps each group to its badge colour and icon. Because this `when` is an expression over an enum,
 * it must cover every Group value, so adding a group fails to compile until a badge is chosen
 * here.
 */
private fun badge(group: Group): Pair<Color, ImageVector> = when (group) {
    Group.ADS_TRACKING -> Color(0xFFFF4F6D) to Icons.Rounded.Campaign
    Group.PRELOADED -> Tidy.orange to Icons.Rounded.Apps
    Group.VOICE -> Tidy.purple to Icons.Rounded.Mic
    Group.CASTING -> Color(0xFF16A3C9) to Icons.Rounded.Cast
    Group.UPDATES -> Color(0xFF6B7A99) to Icons.Rounded.SystemUpdate
    Group.STREAMING -> Tidy.green to Icons.Rounded.PlayArrow
}

/** Short warning labels shown next to a group's title. */
private fun warning(group: Group): String? = when (group) {
    Group.VOICE -> "Voice button stops"
    Group.CASTING -> "No casting to TV"
    Group.UPDATES -> "No TV updates"
    Group.STREAMING -> "Only unused ones"
    else -> null
}

/** Full plain-English explanation shown in the info bubble. */
private fun help(group: Group): String? = when (group) {
    // Returns non-null for exactly the same four groups as `warning`. GroupCard calls
    // `help(group)!!` only when `warning(group)` is non-null, so a group given a warning without a
    // matching help text would throw there.
    Group.VOICE -> "Off means the remote's voice button stops working."
    Group.CASTING -> "Off means you can't cast from your phone to this TV."
    Group.UPDATES -> "Off stops firmware updates. Turn back on before updating."
    Group.STREAMING -> "Only ones you don't use. Your sign-ins come back if you turn them on again."
    else -> null
}

/**
 * Lays out the review screen and its bottom action button from `state`, and forwards every user
 * action to the caller's callbacks. The start button is enabled only when the backup is saved and
 * at least one app is selected. Its label handles zero and plurals: n=0 gives "Pick apps to turn
 * off", n=1 gives "Turn off 1 app", and n=3 gives "Turn off 3 apps".
 */
@Composable
fun ReviewScreen(
    state: ReviewState,
    onToggleApp: (String) -> Unit,
    onToggleGroup: (Group, Boolean) -> Unit,
    onStart: () -> Unit,
    onRetryBackup: () -> Unit,
    onDone: () -> Unit,
    onShowMore: () -> Unit = {},
    onAllApps: () -> Unit = {},
    onUninstall: (Boolean) -> Unit = {},
) {
    // Counts every package in `selected`, including those picked from the extra apps.
    val n = state.selected.size
    ScreenFrame(
        bottom = {
            if (state.noList) {
                // With no list, the bottom button is "Finish" and calls `onDone` whatever the
                // backup status is, so it can be pressed even while the backup is still running or
                // has failed.
                BigButton("Finish", onDone, color = Tidy.blue)
            } else {
                BigButton(
                    if (n == 0) "Pick apps to turn off" else "Turn off ${n} app${if (n == 1) "" else "s"}",
                    onClick = onStart,
                    color = Tidy.green,
                    enabled = state.backup is BackupStatus.Saved && n > 0,
                )
            }
        },
    ) {
        // Nothing else is shown until the backup is saved.
        if (state.backup !is BackupStatus.Saved) {
            // Leaves the content lambda early, so no cards render while the backup is running or
            // has failed. The start button stays disabled for the same reason.
            BackupHeader(state.backup, onRetryBackup)
            return@ScreenFrame
        }
        // This branch is reached only once the backup is saved, so the header here always shows
        // the "Backup saved" chip.
        if (state.noList) {
            BackupHeader(state.backup, onRetryBackup)
            Title("No tested list for this TV yet")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Nothing will be changed.",
                    modifier = Modifier.weight(1f),
                    color = Tidy.muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
                MoreInfo("No tested list yet") {
                    Body("A model ending in -B stands for part of a whole series. There's no tested list for ours yet, for a simple reason: tidying is how the free app pays for itself.")
                    Body("Every list in SolmeDor — including this one — is built from your community's agreement scan, never from guesswork.")
                    Body("SolmeDor Pro tests individual models on real hardware and names the exact combination it came from, so nothing behind it ever has to be a guess. It also tidies sign-in screens.", color = Tidy.muted)
                }
            }
            return@ScreenFrame
        }

        ChipRow {
            BackupHeader(state.backup, onRetryBackup)
            if (!state.exact) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InfoChip(Icons.Rounded.Info, "Similar model", Tidy.yellow, Tidy.ink)
                    MoreInfo("Similar model", color = Tidy.ink) {
                        // Example: with `listTitle` and `yourTv` both null, this reads "This list
                        // is for a similar model, not tested on yours." With `yourTv` set to X, it
                        // ends "not tested on your X."
                        Body(
                            "This list is for ${state.listTitle ?: "a similar model"}, not tested on " +
                                (state.yourTv?.let { "your $it" } ?: "yours") +
                                ". The safe parts are switched on; look through the rest.",
                            color = Tidy.ink,
                        )
                        Body("Touch and hold any app to see its package ID.", color = Tidy.muted)
                    }
                }
            }
        }

        // Passes the total number of candidates across all groups, not a per-group count.
        if (state.fewFound) FewFoundCard(state.candidates.size, onShowMore)

        // Groups with no candidates are skipped, so no empty cards are shown.
        Group.entries.forEach { group ->
            val groupCandidates = state.candidates.filter { it.group == group }
            if (groupCandidates.isNotEmpty()) {
                GroupCard(group, groupCandidates, state.selected, onToggleApp, onToggleGroup)
            }
        }

        if (state.extra.isNotEmpty()) MoreAppsCard(state.extra, state.selected, onToggleApp)

        // On the list path, the kept card and the all-apps card are shown every time, even when
        // `kept` is empty.
        KeptCard(state.kept)
        AllAppsCard(onAllApps)
    }
}

@Composable
private fun BackupHeader(status: BackupStatus, onRetry: () -> Unit) {
    // Running shows a bubble with empty content, Saved shows a chip, and Failed shows the error
    // with a retry link that calls `onRetry`.
    when (status) {
        is BackupStatus.Running -> Bubble("Saving a backup…") {}
        is BackupStatus.Saved -> InfoChip(Icons.Rounded.CheckCircle, "Backup saved")
        is BackupStatus.Failed -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The failure message is joined directly to the fixed sentence, so the message needs
            // its own closing punctuation.
            Note("${status.message} SolmeDor won't change anything without a backup.", Tidy.redSoft, Tidy.red)
            TextLink("Try the backup again", onRetry)
        }
    }
}

/** Shown when only a few apps were found; offers a way to show more. */
@Composable
private fun FewFoundCard(found: Int, onShowMore: () -> Unit) {
    CardBox(color = Tidy.blueSoft) {
        // Uses the singular for exactly one app, for example "We found 1 app" but "We found 4
        // apps".
        Text(
            if (found == 1) "We found 1 app we're sure about" else "We found $found apps we're sure about",
            color = Tidy.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.heightIn(min = 10.dp))
        BigButton("Show more apps", onClick = onShowMore, color = Color.White, textColor = Tidy.ink)
    }
}

/** Candidates from other TVs' lists, grouped the same way as the main cards. */
@Composable
private fun MoreAppsCard(
    extra: List<Candidate>,
    selected: Set<String>,
    onToggleApp: (String) -> Unit,
) {
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.AddCircle, Tidy.blue)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("More apps (${extra.size})", color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
                Text("From other TVs' lists", color = Tidy.muted, style = MaterialTheme.typography.labelMedium)
            }
            MoreInfo("More apps") {
                Body("These didn't reach what SolmeDor can guarantee for your TV, so they're off by default, and you switch on only what you recognise.")
                Body("Which ones are worth tapping depends on what they say. When one stops buttons or casting, read more before tapping.")
                Body("Touch and hold any app to see its package ID.", color = Tidy.muted)
                Body("All apps has everything installed, removable ones included.", color = Tidy.muted)
            }
        }
        // Uses the same grouping and warning chips as GroupCard, but has no group toggle or help
        // bubble, so apps here can only be switched one at a time.
        Group.entries.forEach { group ->
            val g = extra.filter { it.group == group }
            // Returning from the forEach lambda skips to the next group, the way `continue` would
            // in a loop.
            if (g.isEmpty()) return@forEach
            ChipRow(Modifier.padding(top = 12.dp)) {
                Text(group.title, color = Tidy.muted, style = MaterialTheme.typography.labelMedium)
                warning(group)?.let { WarningChip(it) }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            ) {
                // A chip shows as picked when its package is in `selected`. A tap reports only the
                // package ID, and the caller flips the selection.
                g.forEach { c -> AppChip(c, c.pkg in selected) { onToggleApp(c.pkg) } }
            }
        }
    }
}

/** Amber warning chip shown inline next to a group's title — visible without a tap. */
@Composable
private fun WarningChip(label: String) {
    InfoChip(Icons.Rounded.WarningAmber, label, Tidy.amber, Tidy.amberInk)
}

@Composable
private fun GroupCard(
    group: Group,
    candidates: List<Candidate>,
    selected: Set<String>,
    onToggleApp: (String) -> Unit,
    onToggleGroup: (Group, Boolean) -> Unit,
) {
    // The group toggle shows on if even one app in the group is selected. For example, 1 of 5
    // selected shows the toggle on, so switching it sends `false` for the whole group.
    val selectedCount = candidates.count { it.pkg in selected }
    val (badgeColor, badgeIcon) = badge(group)
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(badgeIcon, badgeColor)
            Spacer(Modifier.width(12.dp))
            Text(
                "${group.title} (${candidates.size})",
                color = Tidy.ink,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // Passes the toggle's new value to the caller, which decides how to apply it to the
            // group's apps.
            Toggle(selectedCount > 0, onChange = { onToggleGroup(group, it) },
                label = group.title)
        }
        warning(group)?.let { w ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                WarningChip(w)
                // `help` is non-null for every group that has a warning, which is what makes the
                // `!!` hold here.
                MoreInfo(group.title, color = Tidy.amberInk) { Body(help(group)!!, color = Tidy.ink) }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        ) {
            candidates.forEach { c ->
                AppChip(c, c.pkg in selected) { onToggleApp(c.pkg) }
            }
        }
    }
}

/** One app on the grid: icon, then label. Long-press opens its details. */
@Composable
fun AppChipLayout(
    pkg: String,
    label: String,
    picked: Boolean,
    note: String? = "",
    onClick: () -> Unit,
) {
    // Long-press opens the details sheet with the package ID.
    var showDetails by rememberSaveable { mutableStateOf(false) }
    // `rememberSaveable` keeps the sheet open across configuration changes. The sheet's dismiss
    // callback sets the flag back to false.
    if (showDetails) {
        // A null note is turned into an empty string, so the sheet always receives a String.
        AppDetailsSheet(label, pkg, note.orEmpty()) { showDetails = false }
    }
    // The clip comes before the click handler, so the press ripple stays inside the rounded shape.
    // The padding comes after it, so the touch area includes the padding. The chip is announced as
    // a checkbox, with its state given by `stateDescription`.
    Column(
        modifier = Modifier
            .width(80.dp)
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(
                onClick = onClick,
                onLongClick = { showDetails = true },
                onLongClickLabel = "Show package ID",
                role = Role.Checkbox,
            )
            .semantics { stateDescription = if (picked) "will be turned off" else "stays on" }
            .padding(horizontal = 2.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unpicked apps dim only their icon to 40% opacity and use muted text. Picked apps show at
        // full strength.
        Box(Modifier.alpha(if (picked) 1f else 0.4f)) { AppIcon(pkg, label, 46.dp) }
        Text(
            label, color = if (picked) Tidy.ink else Tidy.muted,
            style = MaterialTheme.typography.labelMedium, maxLines = 2,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Adapts a Candidate to the shared chip layout, passing its package, label and note along
 * unchanged.
 */
@Composable
private fun AppChip(candidate: Candidate, selected: Boolean, onClick: () -> Unit) =
    AppChipLayout(candidate.pkg, candidate.label, selected, candidate.note, onClick)

/** Tappable card that leads to all apps. */
@Composable
private fun AllAppsCard(onClick: () -> Unit) {
    // The clip comes before `clickable`, so the press ripple follows the 22dp rounded corners of
    // the card.
    Outline(modifier = Modifier.clip(RoundedCornerShape(22.dp)).clickable(role = Role.Button, onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Apps, Color(0xFFEEF2E9))
            Spacer(Modifier.width(12.dp))
            Text("All apps", color = Tidy.ink, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The chevron has no content description because the "All apps" text and the button
            // role already describe the action.
            Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = Tidy.muted)
        }
    }
}

@Composable
private fun KeptCard(kept: List<String>) {
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Lock, Color(0xFF9AA3B8))
            Spacer(Modifier.width(12.dp))
            Text("Always kept", color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
        }
        // Five fixed entries always come first, then at most the first 12 names from `kept`, all
        // joined with " · ". For example, an empty `kept` shows only the five fixed entries, while
        // 20 kept names show 5 + 12 = 17 items.
        Text(
            (listOf("Play Store", "Google Play Services", "keyboard", "remote and Bluetooth", "TV inputs and Live TV") +
                kept.take(12)).joinToString(" · "),
            color = Tidy.muted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
