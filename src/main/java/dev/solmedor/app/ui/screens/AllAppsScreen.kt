/*
 * Compose screen for picking apps from the full list on a TV and choosing whether to turn them off
 * or uninstall them. AllAppsScreen reads a ReviewState. While the app list is loading it shows a
 * spinner. Once loaded, it filters the rows with AllAppsView.search, groups them with
 * AllAppsView.sections, and draws each row through AppRowItem, which sends taps back through
 * onToggle. The screen keeps only UI state (the search text and which sections are expanded); the
 * selection, the method and any pending permanent uninstall come from ReviewState and change only
 * through the callbacks. When confirmPermanent is non-empty, a dialog asks the user to confirm or
 * cancel.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solmedor.app.ReviewState
import dev.solmedor.app.ui.AppDetailsSheet
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.ChipRow
import dev.solmedor.app.ui.ChoiceCard
import dev.solmedor.app.ui.InfoChip
import dev.solmedor.app.ui.MoreInfo
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TopBar
import dev.solmedor.core.lists.AllAppsView
import dev.solmedor.core.lists.AppRow
import dev.solmedor.core.lists.Origin
import dev.solmedor.core.ops.AppFacts

/**
 * onToggle receives a package name, onUninstall receives the chosen method (true for uninstall),
 * and onConfirmPermanent and onCancelPermanent answer the permanent-uninstall dialog; the screen
 * never edits s itself.
 */
@Composable
fun AllAppsScreen(
    s: ReviewState,
    labels: Map<String, String>,
    onToggle: (String) -> Unit,
    onUninstall: (Boolean) -> Unit,
    onStart: () -> Unit,
    onClose: () -> Unit,
    onConfirmPermanent: () -> Unit,
    onCancelPermanent: () -> Unit,
) {
    // If s.all is null the function returns before drawing anything, so neither the frame nor the
    // confirmation dialog appears until the list object exists.
    val all = s.all ?: return
    // The picked count drives the bottom button: 0 gives a disabled "Pick apps", 1 gives "Turn off
    // 1 app", and 3 with uninstall chosen gives a red "Uninstall 3 apps".
    val picked = s.selected.size
    // The search text uses rememberSaveable, so it survives recreation; the expanded set below
    // uses plain remember, so opened sections collapse again when state is recreated.
    val query = rememberSaveable { mutableStateOf("") }
    // Holds the origins whose extra "more" rows the user has opened by hand; adding or removing an
    // origin flips that section's link.
    val expanded = remember { mutableStateOf(setOf<Origin>()) }

    ScreenFrame(
        top = { TopBar("Picked apps", onClose, null) },
        bottom = {
            val label = if (s.uninstall) "Uninstall" else "Turn off"
            BigButton(
                if (picked == 0) "Pick apps" else "$label $picked app${if (picked == 1) "" else "s"}",
                onStart,
                color = if (s.uninstall) Tidy.red else Tidy.green,
                enabled = picked > 0,
            )
        },
    ) {
                // ── Header ──────────────────────────────────────────
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f lets the title take the free width, which pushes the count chip to
                    // the right edge.
                    Title(
                        "All apps on this TV",
                        Modifier.weight(1f),
                    )
                    // The chip shows the total number of rows, not the number left after a search,
                    // and only appears once loading has finished.
                    if (!all.loading) {
                        InfoChip(
                            Icons.Rounded.Memory,
                            all.rows.size.toString(),
                            Tidy.blueSoft,
                            Tidy.ink,
                        )
                    }
                }

                // While loading, the search field, method choice, summary and sections are all
                // hidden, so nothing can be toggled against a partial list.
                if (all.loading) {
                    Row(
                        Modifier.padding(vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Spinner(size = 26.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "Reading every app on your TV…",
                            style = MaterialTheme.typography.bodyLarge,
                            color = Tidy.muted,
                        )
                    }
                } else {
                    // ── Search ──────────────────────────────────────
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search apps") },
                        leadingIcon = {
                            Icon(
                                Icons.Rounded.Search,
                                null,
                                tint = Tidy.muted,
                            )
                        },
                        trailingIcon = if (query.value.isNotEmpty()) {
                            {
                                // The clear button exists only while the query is non-empty;
                                // tapping it resets the text to "", which also ends search mode
                                // below.
                                IconButton({ query.value = "" }) {
                                    Icon(Icons.Rounded.Close, null)
                                }
                            }
                        } else null,
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                    )

                    // ── Method toggle ───────────────────────────────
                    MethodChoice(s.uninstall, onUninstall)

                    // ── Selection summary ───────────────────────────
                    if (picked > 0) {
                        // Savings are totalled from the selected package set and the facts map,
                        // and each resource chip is drawn only when its total is above zero.
                        val savings = AllAppsView.savings(
                            s.selected, all.facts,
                        )
                        ChipRow {
                            InfoChip(
                                Icons.Rounded.CheckCircle,
                                "$picked picked",
                                Tidy.greenSoft,
                                Tidy.greenInk,
                            )
                            // A zero RAM total hides this chip but leaves the "picked" chip and
                            // any storage chip in place.
                            if (savings.ramMb > 0) InfoChip(
                                Icons.Rounded.Memory,
                                "~${savings.ramMb} MB RAM",
                                Tidy.blueSoft,
                                Tidy.ink,
                            )
                            if (savings.storageMb > 0) InfoChip(
                                Icons.Rounded.Storage,
                                "${savings.storageMb} MB",
                                Tidy.grey,
                                Tidy.ink,
                            )
                        }
                    }

                    // ── Sections ────────────────────────────────────
                    val searching = query.value.isNotBlank()
                    // The raw query goes to search, and the sections are built from the filtered
                    // rows, so section headers and counts follow the search.
                    val visible = AllAppsView.search(all.rows, query.value)
                    val sections = AllAppsView.sections(visible, all.facts)

                    // When no section is left, a message quotes the trimmed query instead of
                    // drawing any headers.
                    if (sections.isEmpty()) {
                        Body("No apps match \"${query.value.trim()}\".")
                    }

                    // showAll is true while searching or when the origin is expanded, so a search
                    // shows every matching row, including those in more, without the user
                    // expanding anything.
                    sections.forEach { section ->
                        val showAll = searching || section.origin in expanded.value
                        Row(
                            Modifier.padding(top = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Sections with origin YOURS get a person icon; every other origin
                            // gets the TV icon.
                            Icon(
                                if (section.origin == Origin.YOURS) Icons.Rounded.Person
                                else Icons.Rounded.Tv,
                                null,
                                Modifier.size(20.dp),
                                tint = Tidy.muted,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "${section.title} (${section.size})",
                                style = MaterialTheme.typography.titleMedium,
                                color = Tidy.ink,
                            )
                        }
                        // Removable rows are always drawn; rows in more are drawn only when
                        // showAll holds.
                        section.removable.forEach { row ->
                            AppRowItem(
                                row, labels, all.facts[row.pkg],
                                row.pkg in s.selected, onToggle,
                            )
                        }
                        if (section.more.isNotEmpty()) {
                            // The link is hidden during a search because every row is already
                            // shown. Otherwise it reads, for example, "Show 5 more" when more
                            // holds five rows, and tapping it adds or removes this section's
                            // origin in the expanded set.
                            if (!searching) TextLink(
                                if (showAll) "Show fewer" else "Show ${section.more.size} more",
                                onClick = {
                                    expanded.value = if (showAll) expanded.value - section.origin
                                    else expanded.value + section.origin
                                },
                                trailing = if (showAll) Icons.Rounded.ExpandLess
                                else Icons.Rounded.ExpandMore,
                            )
                            if (showAll) section.more.forEach { row ->
                                AppRowItem(
                                    row, labels, all.facts[row.pkg],
                                    row.pkg in s.selected, onToggle,
                                )
                            }
                        }
                    }
                }
        }

    // Confirmation dialog for permanent uninstalls.
    if (s.confirmPermanent.isNotEmpty()) {
        // Dismissing the dialog, for example with back or an outside tap, calls the same
        // onCancelPermanent as the Cancel button.
        AlertDialog(
            onDismissRequest = onCancelPermanent,
            containerColor = Tidy.card,
            title = { Text("Uninstall for good?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A name is looked up first in the labels map, then in the loaded rows by
                    // package, and falls back to the package name itself.
                    val labelFor = { pkg: String ->
                        labels[pkg] ?: all.rows.firstOrNull { it.pkg == pkg }?.label ?: pkg
                    }
                    // All pending names are joined with commas and cut off with an ellipsis after
                    // six lines, so a long list cannot push the warning text out of the dialog.
                    Text(s.confirmPermanent.joinToString(", ") { labelFor(it) },
                        style = MaterialTheme.typography.titleMedium,
                        color = Tidy.ink, maxLines = 6, overflow = TextOverflow.Ellipsis)
                    Text(
                        "These came from Google Play or a file. Uninstalling is permanent: " +
                            "Restore can't bring them back, but you can install them again.",
                        style = MaterialTheme.typography.bodyMedium, color = Tidy.muted,
                    )
                }
            },
            confirmButton = { TextButton(onClick = onConfirmPermanent) { Text("Uninstall") } },
            dismissButton = { TextButton(onClick = onCancelPermanent) { Text("Cancel") } },
        )
    }
}

// ── Method toggle ──────────────────────────────────────────────────────────

@Composable
private fun MethodChoice(uninstall: Boolean, onUninstall: (Boolean) -> Unit) {
    // Shows a heading with an explanation popup above two choice cards for the removal method.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "How",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = Tidy.ink,
            )
            // trimIndent removes the shared leading indentation of the raw string, so the
            // explanation renders without the source's indent.
            MoreInfo("Turn off or uninstall") {
                Body(
                    """
                    Turn off (default): hides the app and stops it starting. Updates
                    and restore stay easy, though apps can still live again in
                    memory while running.

                    Uninstall: removes the app for yourself. Android still keeps
                    the app for other profiles and some updates, which is why it
                    may not free any space. System apps won't uninstall, there's
                    only reach-based disabling for those.
                    """.trimIndent(),
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two cards take equal weight and are marked selected with opposite flags, so
            // exactly one shows as chosen; each tap reports a fixed value, even when that card is
            // already chosen.
            ChoiceCard(
                "Turn off", !uninstall,
                { onUninstall(false) },
                Modifier.weight(1f),
            )
            ChoiceCard(
                "Uninstall", uninstall,
                { onUninstall(true) },
                Modifier.weight(1f),
            )
        }
    }
}

// ── Row item ───────────────────────────────────────────────────────────────

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AppRowItem(
    row: AppRow,
    labels: Map<String, String>,
    facts: AppFacts?,
    picked: Boolean,
    onToggle: (String) -> Unit,
) {
    // The label from the labels map wins over the row's own label, for both the text and the
    // icon's name.
    val name = labels[row.pkg] ?: row.label
    // Whether the details sheet is open is saved per row, so an open sheet survives recreation;
    // the sheet's close callback sets it back to false.
    val detail = rememberSaveable { mutableStateOf(false) }
    if (detail.value) AppDetailsSheet(name, row.pkg, row.note) { detail.value = false }

    // The clip comes before combinedClickable so the press ripple follows the rounded shape. A tap
    // toggles only unlocked rows, while a long press opens details for any row, locked or not.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .combinedClickable(
                onLongClickLabel = "Show package ID",
                onClick = { if (!row.locked) onToggle(row.pkg) },
                onLongClick = { detail.value = true },
            )
            .heightIn(min = 56.dp).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(row.pkg, name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                name, style = MaterialTheme.typography.titleMedium,
                color = Tidy.ink, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The note line, and so also the warning icon, is skipped when the note is blank, even
            // if keptByList is set.
            if (row.note.isNotBlank()) {
                Row(verticalAlignment = Alignment.Top) {
                    // Rows kept by the TV's list get an amber warning icon and amber note text.
                    if (row.keptByList) {
                        Icon(Icons.Rounded.WarningAmber, null,
                            modifier = Modifier.padding(top = 1.dp).size(16.dp),
                            tint = Tidy.amberInk)
                        Spacer(Modifier.width(4.dp))
                    }
                    // For kept rows, the fixed lead-in sentence is removed because the icon and
                    // colour already say it; if the note does not start with that sentence,
                    // removePrefix leaves the note unchanged.
                    Text(
                        row.note.removePrefix(if (row.keptByList) "This TV's list keeps it on. " else ""),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (row.keptByList) Tidy.amberInk else Tidy.muted,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The package name is shown on one line under the label and note, cut with an ellipsis
            // if it is too long.
            Text(
                row.pkg, style = MaterialTheme.typography.labelSmall,
                color = Tidy.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Locked rows skip resource badges, because they cannot be picked anyway.
            if (!row.locked) {
                Badges(row, facts)
            }
        }
        Spacer(Modifier.width(8.dp))
        // Locked rows show a lock icon with a content description in place of the checkbox, so
        // they offer no toggle control.
        if (row.locked) {
            Icon(
                Icons.Rounded.Lock,
                "Kept safe",
                Modifier.size(24.dp).padding(end = 0.dp),
                Tidy.muted,
            )
        } else {
            // The checkbox calls the same onToggle as a tap on the row, so both paths change the
            // selection identically.
            Checkbox(
                picked,
                { onToggle(row.pkg) },
                colors = CheckboxDefaults.colors(checkedColor = Tidy.blue),
            )
        }
    }
}

// ── Resource badges ────────────────────────────────────────────────────────

@Composable
internal fun Badges(row: AppRow, facts: AppFacts?) {
    // Missing facts count as zero RAM, zero storage and no boot start, so a row without facts can
    // only get the "Yours" badge.
    val ram = facts?.ramMb ?: 0
    // Storage adds app, data and cache sizes; for example 12 + 6 + 3 gives 21, which passes the 20
    // MB threshold and shows "21 MB".
    val storage = if (facts != null) facts.appMb + facts.dataMb + facts.cacheMb else 0
    val boot = facts?.startsAtBoot ?: false
    val yours = row.origin == Origin.YOURS
    // Returns early when no badge would show: RAM below 10, no boot start, storage below 20 and an
    // origin other than YOURS; for example 9 MB RAM and 19 MB storage on a TV app draw nothing.
    if (ram < 10 && !boot && storage < 20 && !yours) return

    ChipRow(Modifier.padding(top = 4.dp)) {
        // The RAM threshold is inclusive, so exactly 10 MB shows a chip.
        if (ram >= 10) InfoChip(
            Icons.Rounded.Memory, "$ram MB RAM",
            Tidy.blueSoft, Tidy.ink,
        )
        if (boot) InfoChip(
            Icons.Rounded.PlayArrow, "Starts at boot",
            Tidy.amber, Tidy.amberInk,
        )
        // The storage threshold is inclusive as well: exactly 20 MB shows a chip.
        if (storage >= 20) InfoChip(
            Icons.Rounded.Storage, "$storage MB",
            Tidy.grey, Tidy.ink,
        )
        if (yours) InfoChip(
            Icons.Rounded.Person, "Yours",
            Tidy.greenSoft, Tidy.greenInk,
        )
    }
}
