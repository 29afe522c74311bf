/*
 * Shared Compose pieces for screens: pill chips, a wrapping chip row, icon badges, an info trigger
 * that opens a bottom sheet, a selectable choice card and an app details sheet. MoreInfo keeps its
 * own open flag and composes InfoSheet only while that flag is set. AppDetailsSheet reuses
 * InfoSheet, so it also gets the scrolling column, the title and the closing button. Colours come
 * from Tidy throughout.
 */
package dev.solmedor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Pill-shaped label: an icon and text in one colour on a soft background, sized by its content
 * with a minimum height of 32dp.
 */
@Composable
fun InfoChip(icon: ImageVector, text: String, color: Color = Tidy.greenSoft, textColor: Color = Tidy.greenInk) {
    // A 99dp corner radius is larger than half of any height this pill usually reaches, so both
    // ends stay fully round.
    Row(
        Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(color)
            .heightIn(min = 32.dp)
            .padding(start = 10.dp, end = 12.dp, top = 5.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null description because the text next to it already carries the meaning
        // for screen readers.
        Icon(icon, null, Modifier.size(18.dp), tint = textColor)
        Spacer(Modifier.width(6.dp))
        Text(text, color = textColor, style = MaterialTheme.typography.labelMedium)
    }
}

/** Wrapping row for chips. Uses [FlowRow] so a crowded row
 *  reflows onto a second line instead of overlapping. */
@Composable
fun ChipRow(modifier: Modifier = Modifier, center: Boolean = false, content: @Composable () -> Unit) {
    // With center true, spacedBy is given a CenterHorizontally alignment, so each wrapped line is
    // centred. Gaps stay 8dp both between chips and between lines.
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = if (center) Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
        else Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** A small rounded square that holds an icon — used as decoration on cards. */
@Composable
fun IconBadge(icon: ImageVector, color: Color, size: Dp = 36.dp, tint: Color = Color.White) {
    // Corner radius and icon size scale with size. A 36dp badge gets 10.8dp corners and a 20.88dp
    // icon, and the 40dp badge in ChoiceCard gets 12dp corners and a 23.2dp icon.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(color),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.58f), tint = tint) }
}

/**
 * A small "i" that opens a friendly explanation sheet.
 * [link] renders as a text link next to the icon naming
 * what tapping does, so take-action behaviour is discoverable and not a mystery.
 */
@Composable
fun MoreInfo(
    title: String,
    link: String? = null,
    color: Color = Tidy.blue,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The flag is saveable, so an open sheet is shown again after the activity is recreated.
    var open by rememberSaveable { mutableStateOf(false) }
    // The link form shows visible text, so it needs no extra content description. Its 44dp minimum
    // height keeps the tap target usable.
    if (link != null) {
        Row(
            Modifier.clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button) { open = true }
                .heightIn(min = 44.dp)
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Info, null, Modifier.size(20.dp), tint = color)
            Spacer(Modifier.width(6.dp))
            Text(link, color = color, style = MaterialTheme.typography.titleMedium)
        }
    } else {
        // The icon-only form gives a 44dp circular tap area and labels it "More about <title>" for
        // screen readers, since the icon has no description of its own.
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = "More about $title" },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Info, null, Modifier.size(24.dp), tint = color) }
    }
    // The sheet exists only while open is true. Both a swipe-away and the closing button clear the
    // flag through onDismiss.
    if (open) InfoSheet(title, onDismiss = { open = false }, content = content)
}

@Composable
fun InfoSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Tidy.card,
    ) {
        // This Column is the sheet's scrolling child. verticalScroll + the
        // navigationBarsPadding make every sheet scrollable and clear of
        // the navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 22.dp, end = 22.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Title(title)
            content()
            // The button calls the same onDismiss as the sheet's own dismiss request. The sheet
            // only goes away when the caller stops composing it.
            BigButton("Got it", onDismiss)
        }
    }
}

/** A large, selectable compare card. Selected state is obvious; nothing else.
 *  [preview] (optional) is drawn at the top of the card, above the
 *  title row. */
@Composable
fun ChoiceCard(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String? = null,
    line: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    preview: (@Composable () -> Unit)? = null,
) {
    // One shape is shared by clip, border and background, so their outlines line up exactly.
    val shape = RoundedCornerShape(22.dp)
    // Selection changes three things at once: border width (3dp versus 2dp), border colour and
    // fill. The card is announced as a radio button and ignores taps when enabled is false.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .border(if (selected) 3.dp else 2.dp, if (selected) Tidy.blue else Tidy.line, shape)
            .background(if (selected) Tidy.blueSoft else Tidy.card)
            .selectable(selected = selected, onClick = onClick, enabled = enabled, role = Role.RadioButton)
            .padding(10.dp),
        // The preview (when present) reaches edge-to-edge inside the 10dp padding;
        // the label row + below stay inset by the 4dp horizontal padding.
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null preview draws nothing, so the title row becomes the first child.
        preview?.invoke()
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 32.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                IconBadge(icon, Tidy.blue, size = 40.dp)
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) lets the text column take only the width left after the badge and the
            // check icon. A long title ellipsizes after two lines instead of pushing the check off
            // the card.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = Tidy.ink, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                if (line != null) {
                    Text(line, style = MaterialTheme.typography.bodyMedium, color = Tidy.muted, maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                }
                // The first padding sits outside the clip and gives a 4dp gap above the pill. The
                // second sits inside the background and pads the text within the green pill.
                if (tag != null) {
                    Text(
                        tag,
                        style = MaterialTheme.typography.labelMedium,
                        color = Tidy.greenInk,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(Tidy.greenSoft)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
            // The check icon appears only when selected, and it carries the "Selected" description
            // for screen readers.
            if (selected) Icon(Icons.Rounded.CheckCircle, contentDescription = "Selected", Modifier.size(28.dp), tint = Tidy.blue)
        }
    }
}

/**
 * Shows an app's label as the sheet title, its package ID with a copy link, an optional note and a
 * hint. Everything sits inside InfoSheet, so it closes through onDismiss like any other sheet.
 */
@Composable
fun AppDetailsSheet(label: String, pkg: String, note: String, onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Once set, copied stays true while this composable remains in composition. The link then
    // keeps reading "Copied" even if the clipboard changes later.
    var copied by rememberSaveable { mutableStateOf(false) }
    InfoSheet(label, onDismiss) {
        Text("Package ID", style = MaterialTheme.typography.labelMedium, color = Tidy.muted)
        Text(pkg, style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
        TextLink(if (copied) "Copied" else "Copy package ID", {
            clipboard.setText(AnnotatedString(pkg)); copied = true
        })
        // A note that is empty or only whitespace is skipped entirely.
        if (note.isNotBlank()) Body(note, color = Tidy.ink)
        Body("Search the package ID online to see what the app does before you turn it off.", color = Tidy.muted)
    }
}
