/*
 * Shows every app on the TV as a searchable list grouped into sections, and opens an action sheet
 * for the app the user taps. The list comes from AppsState.rows. It is filtered by the local query
 * through AllAppsView.search and then grouped by AllAppsView.sections. Tapping a row only reports
 * its package through onOpen. The sheet appears once state.open names that package. Every sheet
 * action is passed back as a callback carrying the package name, so this file never changes state
 * itself.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solmedor.app.AppsState
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.SafetyBanner
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TopBar
import dev.solmedor.app.ui.AppDetailsSheet
import dev.solmedor.app.ui.InfoSheet
import dev.solmedor.core.lists.AllAppsView
import dev.solmedor.core.lists.AppRow
import dev.solmedor.core.lists.Tier
import dev.solmedor.core.ops.AppFacts

/** Every app on the TV, searchable, with a sheet of actions for the tapped one. */
@Composable
fun AppsScreen(
    state: AppsState,
    labels: Map<String, String>,
    tvName: String?,
    onOpen: (String) -> Unit,
    onClose: () -> Unit,
    onTurnOff: (String) -> Unit,
    onUninstall: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Search text that filters the list below.
    var query by rememberSaveable { mutableStateOf("") }
    // The nullable tvName is handed to TopBar as it is. onBack is the only navigation this screen
    // triggers.
    ScreenFrame(top = { TopBar("My TV", onBack, tvName) }) {
        Title("Apps")
        Body(
            "Tap an app to turn it off or uninstall it on your TV. A backup is saved first and Restore puts things back.",
            color = Tidy.muted,
        )
        // A message with ok true is shown as a SafetyBanner, and any other message as a red Note.
        // A null message shows nothing.
        state.message?.let {
            if (it.ok) SafetyBanner(it.message) else Note(it.message, Tidy.redSoft, Tidy.red)
        }
        when {
            // While loading, the spinner replaces both the search field and the list. The query
            // survives because it is held in rememberSaveable, so any text typed earlier returns
            // when loading ends.
            state.loading -> Row(
                Modifier.padding(vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spinner(26.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    "Reading every app on your TV…",
                    color = Tidy.muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            else -> {
                // The clear button exists only while the query is non-empty. Tapping it resets the
                // query to an empty string, which refilters the list on the next recomposition.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search your apps") },
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    trailingIcon = if (query.isEmpty()) null else {
                        { IconButton(onClick = { query = "" }) {
                            Icon(Icons.Rounded.Close, "Clear search")
                        } }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )

                // Search and grouping run again on every recomposition of this block, because the
                // results are not remembered. The facts map is passed in so that sections can use
                // each package's AppFacts when grouping.
                val matched = AllAppsView.search(state.rows, query)
                val sections = AllAppsView.sections(matched, state.facts)
                // The empty message quotes the query with surrounding spaces trimmed. For example,
                // a query of "  foo " is shown as "foo".
                if (sections.isEmpty()) {
                    Body("No apps match \"${query.trim()}\".")
                }
                // Each header pairs the section title with section.size. For example, a title
                // "Tools" with three rows renders as "Tools (3)".
                sections.forEach { section ->
                    Text(
                        "${section.title} (${section.size})",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Tidy.ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The display name prefers the labels map over row.label. busy is true for
                    // just one row, the one whose package equals state.busy.
                    section.all.forEach { row ->
                        AppLine(
                            row = row,
                            name = labels[row.pkg] ?: row.label,
                            busy = state.busy == row.pkg,
                            facts = state.facts[row.pkg],
                            onClick = { onOpen(row.pkg) },
                        )
                    }
                }
            }
        }
    }

    // Sheet for the tapped row, if it is still in the list.
    state.open?.let { pkg ->
        state.rows.firstOrNull { it.pkg == pkg }?.let { row ->
            val name = labels[row.pkg] ?: row.label
            // The open package is looked up in state.rows, not in the filtered list. The sheet
            // therefore stays open even if the current query hides its row, and it disappears only
            // when the package leaves state.rows.
            AppActionSheet(row, name, onClose, onTurnOff, onUninstall)
        }
    }
}

/**
 * Draws one tappable app row: an icon, a name of up to two lines and the package name. Unlocked
 * rows also get badges built from their facts. The trailing slot checks busy first, so a busy
 * locked row shows the spinner rather than the lock. Otherwise a locked row shows a lock and any
 * other row shows a chevron.
 */
@Composable
private fun AppLine(row: AppRow, name: String, busy: Boolean, facts: AppFacts?, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(pkg = row.pkg, label = name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                name,
                color = Tidy.ink,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Text(
                row.pkg,
                color = Tidy.muted,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Locked rows skip badges, so their facts are never read here.
            if (!row.locked) Badges(row, facts)
        }
        when {
            busy -> Spinner(22.dp)
            row.locked -> Icon(
                Icons.Rounded.Lock,
                "Kept safe",
                Modifier.size(22.dp),
                tint = Tidy.muted,
            )
            else -> Icon(
                Icons.Rounded.ChevronRight,
                null,
                Modifier.size(26.dp),
                tint = Tidy.muted,
            )
        }
    }
}

/**
 * Actions for one app. Locked rows only get a details sheet; the others can be turned off
 * (unless the user installed them) or uninstalled.
 */
@Composable
private fun AppActionSheet(
    row: AppRow,
    name: String,
    onClose: () -> Unit,
    onTurnOff: (String) -> Unit,
    onUninstall: (String) -> Unit,
) {
    // Locked rows get only the details sheet and return early, so no action buttons are ever built
    // for them.
    if (row.locked) {
        AppDetailsSheet(label = name, pkg = row.pkg, note = row.note, onDismiss = onClose)
        return
    }
    val yours = row.tier == Tier.YOURS
    InfoSheet(title = name, onDismiss = onClose) {
        Text(
            row.pkg,
            style = MaterialTheme.typography.labelMedium,
            color = Tidy.muted,
        )

        // The note, without the list's lead-in.
        if (row.note.isNotBlank()) {
            // removePrefix changes the note only when it starts with exactly this text. Any other
            // note is shown unchanged.
            Body(row.note.removePrefix("This TV's list keeps it on. "), color = Tidy.ink)
        }

        when {
            // The order of these cases matters. An app the user installed gets the
            // permanent-uninstall warning even if keptByList is also true. Only apps that are not
            // the user's reach the amber warning or the plain text.
            yours -> Note(
                "You installed this app. Uninstalling is permanent: Restore can't bring it " +
                    "back, but you can install it again from Google Play.",
            )
            row.keptByList || row.tier == Tier.YOUR_CALL -> Note(
                "Think first: this app may be used by your TV or remote. Turning it off is easy to undo.",
                Tidy.amber, Tidy.amberInk,
            )
            else -> Body(
                "Turning it off hides it and stops it from running. One tap brings it back.",
                color = Tidy.muted,
            )
        }

        // Apps the user installed can only be uninstalled.
        if (!yours) {
            // The Turn off button is left out for apps the user installed, so Uninstall is their
            // only action.
            BigButton("Turn off", onClick = { onTurnOff(row.pkg) }, color = Tidy.green)
        }
        // The label and colours follow yours. An app the user installed gets a red "Uninstall for
        // good" button with white text. Any other app gets a white "Uninstall for this TV" button
        // with ink-coloured text.
        BigButton(
            if (yours) "Uninstall for good" else "Uninstall for this TV",
            onClick = { onUninstall(row.pkg) },
            color = if (yours) Tidy.red else Color.White,
            textColor = if (yours) Color.White else Tidy.ink,
        )
    }
}
