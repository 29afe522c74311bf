/*
 * Supplies the Compose pieces that screens in this package build from. ScreenFrame lays a
 * width-capped rounded card over a full-window backdrop and splits it into an optional top slot, a
 * weighted scrolling body and an optional bottom slot. The other functions are the smaller parts
 * that go inside it: headings, body text, bubbles, the mascot, switches, numbered steps, badges
 * and canvas-drawn TV cards. Colours come from Tidy, and callers supply content through lambda
 * slots. The only remembered state is the body's scroll position and the mascot's infinite bob
 * transition.
 */
package dev.solmedor.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared shell for every screen: an opaque rounded card on the backdrop, with an optional top area,
 * a scrolling body and an optional bottom area.
 */
@Composable
fun ScreenFrame(
    top: @Composable (() -> Unit)? = null,
    bottom: @Composable (ColumnScope.() -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // The background is applied before safeDrawingPadding and imePadding, so the backdrop fills
    // the whole window behind the system bars and keyboard while the card stays inside the safe
    // area and above the keyboard. In the card's chain, padding comes before clip and background,
    // so its margins show the backdrop.
    Box(
        modifier = Modifier.fillMaxSize().background(Tidy.backdrop).safeDrawingPadding().imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The card — opaque, padded away from the edges.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Tidy.card),
        ) {
            // The top slot sits outside the scrolling column, so it stays in place while the body
            // scrolls. It uses 12dp side padding against the body's 18dp.
            if (top != null) Box(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, end = 12.dp)) { top() }
            // Body scrolls if the content grows.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) { body() }
            // Because the body has weight(1f), it takes whatever height is left after the top and
            // bottom slots are measured. That keeps this bottom area pinned to the card's lower
            // edge, and only the body scrolls when the content is tall.
            if (bottom != null) Column(
                modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, end = 18.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { bottom() }
        }
    }
}

/**
 * Back link plus an optional single-line chip with the TV name.
 */
@Composable
fun TopBar(back: String, onBack: () -> Unit, tvName: String?) {
    // The weighted spacer pushes the TV chip to the end edge. When tvName is null, the row holds
    // only the back link.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextLink(back, onBack, icon = Icons.AutoMirrored.Rounded.ArrowBack)
        Spacer(Modifier.weight(1f))
        if (tvName != null) {
            // A 999dp corner radius is larger than half of any chip height here, so the chip is
            // drawn as a full pill. With maxLines = 1, a long name is cut to one line.
            Text(
                tvName,
                modifier = Modifier
                    .background(Tidy.blueSoft, RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelMedium,
                color = Tidy.ink,
                maxLines = 1,
            )
        }
    }
}

/** A centred-or-start screen heading in the deep ink. */
@Composable
fun Title(text: String, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Start) {
    // The heading() semantics lets screen readers jump between titles. fillMaxWidth gives
    // textAlign room, so TextAlign.Center actually centres the text on the card.
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .semantics { heading() },
        style = MaterialTheme.typography.headlineMedium,
        color = Tidy.ink,
        textAlign = align,
    )
}

/**
 * Full-width paragraph text, muted by default. The width matters for the same reason as in Title:
 * align only has an effect when the text spans the row.
 */
@Composable
fun Body(text: String, color: Color = Tidy.muted, align: TextAlign = TextAlign.Start) {
    Text(text, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyLarge, color = color, textAlign = align)
}

/** A coloured bubble with a heading, optionally led by a small glyph. */
@Composable
fun Bubble(
    text: String,
    color: Color = Tidy.blueSoft,
    textColor: Color = Tidy.ink,
    leading: @Composable (() -> Unit)? = null,
) {
    // clip comes before background, so the fill follows the 26dp corners. The padding comes after,
    // so it insets the content and not the colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(color)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 12dp gap is added only with a glyph, so a bubble without one starts its text flush
        // with the padding.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        }
        Text(text, style = MaterialTheme.typography.headlineMedium, color = textColor, modifier = Modifier.semantics { heading() })
    }
}

/**
 * The mascot image for the given mood, gently bobbing up and down; it stays still in previews.
 */
@Composable
fun HeroMascot(worried: Boolean = false, mood: Mood = if (worried) Mood.WORRIED else Mood.STAND, size: Dp = 150.dp) {
    // LocalInspectionMode is true in previews, where this skips the transition and leaves the
    // image at offset 0.
    val bob = if (LocalInspectionMode.current) 0f else {
        // The offset runs from 0 to -8 over 2600ms and then reverses. The mascot rises 8dp and
        // sinks back, and each full up-and-down cycle takes 5.2 seconds.
        val floating by rememberInfiniteTransition(label = "bob").animateFloat(
            initialValue = 0f,
            targetValue = -8f,
            animationSpec = infiniteRepeatable(tween(2600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "bob",
        )
        floating
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The offset is applied through graphicsLayer, so the image moves only when drawn and its
        // layout box stays put. Neighbouring content does not shift. The negative dp value is
        // converted to pixels with the current density, and a negative value moves the image
        // upward.
        Image(
            painter = painterResource(mood.res),
            contentDescription = mood.description,
            modifier = Modifier
                .height(size)
                .graphicsLayer { translationY = bob.dp.toPx() },
        )
    }
}

/** A switch labelled for accessibility services. */
@Composable
fun Toggle(on: Boolean, onChange: (Boolean) -> Unit, label: String) {
    // Switch shows no text of its own, so the label is attached as the content description for
    // accessibility services.
    Switch(
        checked = on,
        onCheckedChange = onChange,
        modifier = Modifier.semantics { contentDescription = label },
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = Tidy.green,
            checkedBorderColor = Tidy.green,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = Tidy.grey,
            uncheckedBorderColor = Tidy.line,
        ),
    )
}

/** A numbered setup step with a title and an optional detail line. */
@Composable
fun NumberedStep(n: Int, title: String, detail: String? = null) {
    // Top alignment keeps the number circle level with the title when the detail line wraps onto
    // more lines.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(Tidy.blue),
            contentAlignment = Alignment.Center,
        ) {
            Text("$n", color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column the width left after the 34dp circle and the 12dp gap,
        // so long titles wrap instead of pushing out of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
            if (detail != null) Text(detail, style = MaterialTheme.typography.bodyMedium, color = Tidy.muted)
        }
    }
}

// ---------- TV-looking visuals ----------

/** Draws a simple rounded TV with a gradient screen and two feet. */
@Composable
fun TvPicture(width: Dp = 92.dp) {
    // The height is 66% of the width. The default 92dp gives about 60.7dp, and the 84dp used by
    // TvCard gives about 55.4dp.
    val h = width * 0.66f
    Canvas(Modifier.size(width, h)) {
        // Everything below is scaled from the canvas size. The body fills the top 86% of the
        // height. The screen is inset 3.5% from the left and is 93% wide, which leaves 3.5% on the
        // right. It starts at 5% of the height and ends at 79%, inside the body. Each foot runs
        // from the body's bottom edge to the canvas bottom and slants outward.
        val w = size.width
        val hh = size.height
        // set body
        drawRoundRect(Tidy.ink, topLeft = Offset(0f, 0f), size = Size(w, hh * 0.86f), cornerRadius = CornerRadius(w * 0.04f))
        // screen
        drawRoundRect(
            brush = Brush.linearGradient(listOf(Color(0xFF2D5BFF), Color(0xFFB040E0), Color(0xFFFF5A3C), Color(0xFFFFB020)), start = Offset(0f, 0f), end = Offset(w, hh)),
            topLeft = Offset(w * 0.035f, hh * 0.05f), size = Size(w * 0.93f, hh * 0.74f), cornerRadius = CornerRadius(w * 0.02f),
        )
        // feet
        drawLine(Tidy.ink, start = Offset(w * 0.20f, hh * 0.86f), end = Offset(w * 0.14f, hh), strokeWidth = w * 0.03f)
        // This mirrors the left foot: it goes from 80% to 86% of the width, while the left one
        // goes from 20% to 14%.
        drawLine(Tidy.ink, start = Offset(w * 0.80f, hh * 0.86f), end = Offset(w * 0.86f, hh), strokeWidth = w * 0.03f)
    }
}

/**
 * A card with a TV picture, a title and a subtitle. The whole card is one tap target when onClick is
 * set; without a trailing slot it then shows a chevron.
 */
@Composable
fun TvCard(title: String, subtitle: String, onClick: (() -> Unit)? = null, trailing: @Composable (() -> Unit)? = null) {
    // The border uses the same 22dp shape as the clip, so the outline follows the rounded corners.
    val base = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(22.dp))
        .background(Tidy.card)
        .border(2.dp, Tidy.line, RoundedCornerShape(22.dp))
    // The clickable modifier is chained after the clip, so the press ripple stays inside the
    // rounded shape. It comes before the padding, so the whole card, padding included, is the tap
    // target. Role.Button tells accessibility services the card acts as a button.
    val tap = if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier
    Row(
        modifier = base.then(tap).heightIn(min = 72.dp).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvPicture(84.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = Tidy.ink)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = Tidy.muted)
        }
        // A trailing slot always wins over the chevron. The chevron has no content description
        // because the card itself is the announced button. A card with neither a slot nor onClick
        // ends after its text.
        if (trailing != null) trailing() else if (onClick != null) Icon(
            Icons.Rounded.ChevronRight, contentDescription = null, tint = Tidy.muted,
            modifier = Modifier.size(28.dp),
        )
    }
}

/** A small coloured badge with one white glyph. */
@Composable
fun Badge(color: Color, glyph: String) {
    // Clip comes before background, so the colour fills an 11dp rounded square. The glyph string
    // is centred in white inside it.
    Box(
        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) { Text(glyph, color = Color.White, style = MaterialTheme.typography.titleMedium) }
}

/** A card box outlined in the line colour. */
@Composable
fun Outline(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = CardBox(modifier, border = Tidy.line, content = content)
