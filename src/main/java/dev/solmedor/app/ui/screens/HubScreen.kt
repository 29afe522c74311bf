/*
 * Builds the hub screen shown after a TV is picked. A list of tile descriptions is assembled from
 * the caller's callbacks and laid out two per row, under a mascot and an optional card for the
 * current TV. Each tile is drawn by HubTile, which reads the icon, title, colours, optional badge
 * and click handler from its HubItem. The tile count depends on fireTv, so the last row may hold a
 * single tile. A "Change TV" link at the top calls onBack, and a small link at the bottom calls
 * the rate action from LocalAppActions.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.SettingsRemote
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.solmedor.app.TvSummary
import dev.solmedor.app.ui.Check
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.LocalAppActions
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.TvCard

@Composable
fun HubScreen(
    tv: TvSummary?,
    appsOff: Int,
    fireTv: Boolean,
    onTidy: () -> Unit,
    onRemote: () -> Unit,
    onFiles: () -> Unit,
    onHomeScreen: () -> Unit,
    onRestore: () -> Unit,
    onBack: () -> Unit,
    onCheck: () -> Unit = {},
    onSpace: () -> Unit = {},
    onAds: () -> Unit = {},
    onApps: () -> Unit = {},
) {
    // Fire TV gets no "Home screen" tile.
    val items = buildList {
        // The badge is set only when appsOff is positive: appsOff = 3 gives "3 off", while 0 or a
        // negative count gives null, and no badge is drawn.
        add(HubItem(Icons.Rounded.CleaningServices, "Tidy up", Tidy.blue, Color.White,
            if (appsOff > 0) "$appsOff off" else null, onClick = onTidy))
        add(HubItem(Icons.Rounded.SettingsRemote, "Remote", Tidy.purple, Color.White,
            onClick = onRemote))
        add(HubItem(Icons.Rounded.Upload, "Send files", Tidy.orange, Color.White,
            onClick = onFiles))
        // List order is screen order, filled left to right in rows of two. With fireTv false there
        // are nine tiles, so the rows hold 2, 2, 2, 2 and 1 tiles; with fireTv true there are
        // eight, giving four full rows.
        if (!fireTv) add(HubItem(Icons.Rounded.Home, "Home screen", Tidy.green, Color.White,
            onClick = onHomeScreen))
        add(HubItem(Icons.Rounded.Apps, "Apps", Tidy.blue, Color.White, onClick = onApps))
        // Tiles on yellow or grey backgrounds pass Tidy.ink as the foreground instead of white,
        // and HubTile tints both icon and title from that per-item value.
        add(HubItem(Icons.Rounded.TaskAlt, "Check my TV", Tidy.yellow, Tidy.ink, onClick = onCheck))
        add(HubItem(Icons.Rounded.Storage, "Free up space", Tidy.green, Color.White, onClick = onSpace))
        add(HubItem(Icons.Rounded.Shield, "Block ads", Tidy.purple, Color.White, onClick = onAds))
        add(HubItem(Icons.Rounded.Restore, "Restore", Tidy.grey, Tidy.ink, onClick = onRestore))
    }

    ScreenFrame(
        top = {
            Row(Modifier.fillMaxWidth()) {
                TextLink("Change TV", onBack, icon = Icons.AutoMirrored.Rounded.ArrowBack)
            }
        },
    ) {
        HeroMascot(mood = Mood.HAPPY, size = 84.dp)
        // When tv is null the card is skipped entirely, and the tiles still render.
        tv?.let { TvCard(title = it.title, subtitle = it.model) }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // chunked(2) yields lists of two, except the last, which holds one item when the tile
            // count is odd.
            items.chunked(2).forEach { rowItems ->
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (rowItems.size == 2) {
                        HubTile(rowItems[0])
                        HubTile(rowItems[1])
                    } else {
                        // A lone tile still carries weight(1f), and as the only weighted child it
                        // takes the full row width rather than half.
                        HubTile(rowItems[0])
                    }
                }
            }
        }
        // The composition local is read here, in composable scope; the lambda below captures it
        // and calls rate() only when the link is clicked.
        val actions = LocalAppActions.current
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            TextLink("Rate SolmeDor", { actions.rate() }, color = Tidy.muted, small = true)
        }
    }
}

/**
 * Declared on RowScope so the tile can use weight to share its row's width.
 */
@Composable
private fun RowScope.HubTile(item: HubItem) {
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // follows clip so the press feedback stays inside the corners. Padding comes last, so the
    // whole tile, padding included, is clickable.
    Column(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(22.dp))
            .background(item.bg)
            .semantics {
                // Screen readers hear the title and badge together, e.g. "Tidy up, 3 off". The
                // icon has a null description, so it adds nothing extra to what is read.
                contentDescription =
                    if (item.badge != null) "${item.title}, ${item.badge}" else item.title
            }
            .clickable(role = Role.Button, onClick = item.onClick)
            .heightIn(min = 112.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(item.icon, contentDescription = null, tint = item.fg, modifier = Modifier.size(36.dp))
        Spacer(Modifier.weight(1f, fill = false))
        Text(
            item.title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = item.fg,
        )
        item.badge?.let {
            Row(
                Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(Color.White)
                    .padding(start = 6.dp, top = 3.dp, end = 10.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Check(color = Tidy.green, size = 16.dp)
                Spacer(Modifier.width(2.dp))
                // maxLines = 1 keeps the badge pill to a single line.
                Text(it, style = MaterialTheme.typography.labelMedium, color = Tidy.greenInk, maxLines = 1)
            }
        }
    }
}
