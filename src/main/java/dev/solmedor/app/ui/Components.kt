/*
 * Reusable Compose pieces for the app's chunky, ink-outlined look: buttons, a text link, cards,
 * notes, a trust banner, check marks, a spinner, a tick box, the mascot, app icons and a progress
 * bar. They share the private Chunky shape and the Tidy palette, and the hand-drawn Check is
 * reused inside SafetyBanner and TickBox. None keeps state of its own; AppIcon only remembers a
 * decoded bitmap and the BrandIcons map. AppIcon reads LocalTvIcons, a package-to-file-path map
 * that callers provide higher in the tree. When a package has no usable file there, AppIcon falls
 * back to a brand vector, then to initials on a tint.
 */
package dev.solmedor.app.ui

import android.graphics.BitmapFactory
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.solmedor.core.lists.AppLabels

// Chunky rounded shape shared by the flat 3D buttons.
private val Chunky = RoundedCornerShape(18.dp)

/**
 * Full-width 3D button made of two stacked layers: an ink shadow slab and a coloured face on top.
 * When `enabled` is false, clicks are turned off and the face, shadow, border and label all dim
 * together. The optional `leading` slot is placed before the label.
 */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Tidy.blue,
    textColor: Color = Color.White,
    enabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The whole 3D button fades when disabled; the depth shadow and ink border dim
    // in step via the `a` alpha.
    val a = if (enabled) 1f else 0.45f
    // The shadow is inset 4dp from the top of the content area and the face is lifted 2dp, so
    // about 2dp of ink shows below the face's lower edge. The outer bottom padding keeps that lip
    // clear of whatever sits below.
    Box(modifier = modifier.fillMaxWidth().padding(bottom = 4.dp)) {
        // depth shadow — ink at reduced alpha
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(top = 4.dp)
                .background(Tidy.ink.copy(alpha = a), Chunky)
        )
        // Clip comes before background, border and clickable, so the fill, outline and ripple all
        // follow the rounded corners. heightIn comes before padding, so the 58dp minimum counts
        // the padding too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-2).dp)
                .clip(Chunky)
                .background(color.copy(alpha = if (enabled) 1f else 0.6f))
                .border(2.dp, Tidy.ink.copy(alpha = a), Chunky)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .heightIn(min = 58.dp)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The leading content and the label are centred together as one group, with a fixed
            // 10dp gap that appears only when `leading` is given.
            if (leading != null) {
                leading()
                Spacer(Modifier.width(10.dp))
            }
            Text(
                text = text,
                color = textColor.copy(alpha = if (enabled) 1f else 0.8f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge,
            )
            if (trailing != null) {
                Spacer(Modifier.width(10.dp))
                trailing()
            }
        }
    }
}

/**
 * Flat, always-enabled choice row: icon, then a title with an optional pill badge, then a chevron.
 * It has no depth shadow and does not fill the width of a parent wider than its own Row.
 */
@Composable
fun ChoiceButton(
    text: String,
    icon: ImageVector,
    color: Color,
    textColor: Color = Color.White,
    badge: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Chunky)
            .background(color)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon passes no content description, so accessibility services read only the title
        // and badge text.
        Icon(icon, null, modifier = Modifier.size(30.dp), tint = textColor)
        Spacer(Modifier.width(14.dp))
        // The weighted column takes all the leftover width, which pins the chevron to the right
        // edge however long the title is.
        Column(Modifier.weight(1f)) {
            Text(text, color = textColor, style = MaterialTheme.typography.titleLarge)
            // The badge modifier order matters. The first top padding spaces the pill from the
            // title. Clip and background then draw the pill, and the last padding sets the text
            // inside it. A 99dp corner radius is larger than the pill's height, so the ends come
            // out fully round.
            if (badge != null) Text(
                badge, color = textColor, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 2.dp)
                    .clip(RoundedCornerShape(99.dp)).background(Color.White.copy(alpha = 0.25f))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
        Icon(Icons.Rounded.ChevronRight, null, modifier = Modifier.size(28.dp), tint = textColor)
    }
}

// Tertiary "text link" button, one consistent component instead of ad-hoc TextButton styles.
// Blue by default, optional leading icon. `small` = a finer label.
@Composable
fun TextLink(
    text: String,
    onClick: () -> Unit,
    color: Color = Tidy.blue,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    small: Boolean = false,
    trailing: ImageVector? = null,
    underline: Boolean = false,
) {
    // The 44dp minimum height keeps a usable tap target even when `small` picks the finer
    // labelLarge style. The caller's modifier is applied first, so its size and placement wrap the
    // clipped, clickable area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both the icon and the label use `color`, so a custom colour recolours the whole link.
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = color)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text,
            color = color,
            style = if (small) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium,
            textDecoration = if (underline) TextDecoration.Underline else null,
        )
        if (trailing != null) Icon(trailing, null, modifier = Modifier.padding(start = 4.dp).size(20.dp), tint = color)
    }
}

@Composable
fun CardBox(modifier: Modifier = Modifier, color: Color = Tidy.card, border: Color? = null, content: @Composable ColumnScope.() -> Unit) {
    // The border is added through `then` only when a colour is given; otherwise an empty Modifier
    // leaves the chain as it was. Clip and border share the 22dp radius, so the outline follows
    // the clipped edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(color)
            .then(if (border != null) Modifier.border(2.dp, border, RoundedCornerShape(22.dp)) else Modifier)
            .padding(16.dp),
        content = content,
    )
}

@Composable
fun Note(text: String, color: Color = Tidy.amber, textColor: Color = Tidy.amberInk) {
    // Padding comes after background, so the amber fill covers the 14dp margin around the text.
    Text(
        text,
        color = textColor,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(color).padding(14.dp)
    )
}

// The "un-scary" trust line: a green-bordered strip with a ✓ and a calm caption.
@Composable
fun SafetyBanner(text: String) {
    // The border uses the same 16dp shape as the clip, so the green outline sits on the rounded
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Tidy.greenSoft)
            .border(2.dp, Tidy.green, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Check(Tidy.green, 22.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Tidy.greenInk, style = MaterialTheme.typography.titleMedium)
    }
}

// Hand-drawn ✓ on a Canvas.
@Composable
fun Check(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val p = Path().apply {
            moveTo(this@Canvas.size.width * 0.2f, this@Canvas.size.height * 0.52f)
            lineTo(this@Canvas.size.width * 0.42f, this@Canvas.size.height * 0.74f)
            lineTo(this@Canvas.size.width * 0.82f, this@Canvas.size.height * 0.3f)
        }
        drawPath(p, color, style = Stroke(width = this@Canvas.size.width * 0.14f, cap = StrokeCap.Round))
    }
}

// Indeterminate spinner using Compose's own loading indicator.
// In inspection mode (previews) a fixed 70% ring is shown instead.
@Composable
fun Spinner(size: Dp = 22.dp, color: Color = Tidy.blue) {
    // The determinate form, with its progress lambda, draws a still 70% arc, so previews show a
    // stable ring instead of an animation.
    if (LocalInspectionMode.current) CircularProgressIndicator(
        progress = { 0.7f }, modifier = Modifier.size(size), color = color, strokeWidth = 3.dp,
    )
    else CircularProgressIndicator(modifier = Modifier.size(size), color = color, strokeWidth = 3.dp)
}

// A check box used as a selectable row indicator.
@Composable
fun TickBox(checked: Boolean) {
    // The 18dp white tick inside the 28dp box leaves about 5dp of blue on each side when checked.
    // Unchecked, the box is plain white with the ink border.
    Box(
        modifier = Modifier.size(28.dp).clip(RoundedCornerShape(9.dp))
            .background(if (checked) Tidy.blue else Color.White)
            .border(2.dp, Tidy.ink, RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center
    ) { if (checked) Check(Color.White, 18.dp) }
}

// The Tidy mascot: a soft, rounded little TV face drawn with Canvas (an ink outline,
// a blue screen, hand-drawn features). Smiling by default, gently worried when
// `worried` is set. Pure vector, so it's crisp at any size.
@Composable
fun Mascot(size: Dp, worried: Boolean = false, modifier: Modifier = Modifier) {
    // The semantic description follows `worried`, so screen readers announce the mood shown.
    Canvas(
        modifier = modifier.size(size).semantics {
            contentDescription = if (worried) "Worried TV" else "Smiling TV"
        },
    ) {
        // Every coordinate is a fraction of width or height, so a non-square size stretches the
        // face. Corner radii and stroke widths use width only.
        val w = this.size.width
        val h = this.size.height
        val outline = w * 0.035f
        // The body covers x 6–94% and y 12–74%, leaving the bottom quarter for the legs. For a
        // 100px square that is 6..94 by 12..74.
        val body = Rect(
            left = w * 0.06f, top = h * 0.12f, right = w * 0.94f, bottom = h * 0.74f
        )
        // ink "shadow" offset beneath, then tint + ink outline
        drawRoundRect(
            color = Tidy.ink, topLeft = body.topLeft + Offset(0f, outline), size = body.size,
            cornerRadius = CornerRadius(w * 0.1f, w * 0.1f),
        )
        // The fill is drawn at the body's own position, covering the shadow except for the
        // `outline`-tall strip along its bottom edge.
        drawRoundRect(
            color = Color(0xFF5EA8FF), topLeft = body.topLeft,
            size = body.size,
            cornerRadius = CornerRadius(w * 0.1f, w * 0.1f),
        )
        // The ink stroke is drawn last, so the outline sits on top of the fill.
        drawRoundRect(
            color = Tidy.ink, topLeft = body.topLeft, size = body.size,
            cornerRadius = CornerRadius(w * 0.1f, w * 0.1f), style = Stroke(outline),
        )
        // eye line of the face on the screen
        val faceY = body.top + body.height * 0.42f
        // worried: two little worry strokes over the eyes
        if (worried) {
            // The worry strokes slant down toward the nose, ending 3% of the height above the eye
            // line.
            drawLine(Tidy.ink, Offset(w * 0.3f, faceY - h * 0.06f), Offset(w * 0.4f, faceY - h * 0.03f), outline, StrokeCap.Round)
            drawLine(Tidy.ink, Offset(w * 0.7f, faceY - h * 0.06f), Offset(w * 0.6f, faceY - h * 0.03f), outline, StrokeCap.Round)
        }
        // Eyes sit at 42% of the body height. For a 100px square, faceY = 12 + 62 × 0.42 ≈ 38px.
        drawCircle(Tidy.ink, radius = w * 0.045f, center = Offset(w * 0.36f, faceY))   // left eye
        drawCircle(Tidy.ink, radius = w * 0.045f, center = Offset(w * 0.64f, faceY))   // right eye
        // For a 100px square, the mouth line is at 12 + 62 × 0.68 ≈ 54px. Each quadratic curve
        // bends toward its control point.
        val mouth = Path()
        val mouthY = body.top + body.height * 0.68f
        // The worried control point sits above the endpoints, so the curve bows upward into a
        // frown. The smile's control point sits below, so it bows downward.
        if (worried) {
            mouth.moveTo(w * 0.4f, mouthY + h * 0.03f)
            mouth.quadraticTo(w * 0.5f, mouthY - h * 0.04f, w * 0.6f, mouthY + h * 0.03f)   // frown
        } else {
            mouth.moveTo(w * 0.38f, mouthY - h * 0.02f)
            mouth.quadraticTo(w * 0.5f, mouthY + h * 0.09f, w * 0.62f, mouthY - h * 0.02f)  // open smile
        }
        drawPath(mouth, Tidy.ink, style = Stroke(outline, cap = StrokeCap.Round))
        // soft rosy cheeks so the face reads warm and friendly
        val blush = Color(0xFFFF8FA3).copy(alpha = 0.6f)
        // The cheeks sit just above the mouth line, near the left and right edges of the screen.
        drawCircle(blush, radius = w * 0.04f, center = Offset(w * 0.24f, mouthY - h * 0.04f))
        drawCircle(blush, radius = w * 0.04f, center = Offset(w * 0.76f, mouthY - h * 0.04f))
        // little stand: two legs with rounded ends
        drawLine(Tidy.ink, Offset(w * 0.36f, body.bottom + outline), Offset(w * 0.3f, h * 0.94f), outline, StrokeCap.Round)
        // Both legs start at body.bottom + outline, the lower edge of the offset shadow. They
        // splay outward to 94% of the height.
        drawLine(Tidy.ink, Offset(w * 0.64f, body.bottom + outline), Offset(w * 0.7f, h * 0.94f), outline, StrokeCap.Round)
    }
}

// Channel logo with a badge fallback. Draws a filled brand logo (BrandIcons) when the
// package matches one; otherwise the initials. Each package gets a colour from a fixed
// palette (hashed off the package name, so it's stable across recomposition).
private val groupTints = listOf(
    Color(0xFFFFE1E1), Color(0xFFE1ECFF), Color(0xFFEDE3FF),
    Color(0xFFE0F5E9), Color(0xFFFFEFD9), Color(0xFFE3F4F8),
)

/**
 * The default is an empty map, so with no provider every AppIcon skips the file step. Because it
 * is a static local, a new map recomposes the whole subtree under the provider.
 */
val LocalTvIcons: ProvidableCompositionLocal<Map<String, String>> = staticCompositionLocalOf { emptyMap() }

/**
 * Picks one of three looks in order: a decodable image file from LocalTvIcons, a brand vector
 * found through AppLabels.iconSlug, or initials on a tint chosen from the package name.
 */
@Composable
fun AppIcon(pkg: String, label: String, size: Dp = 36.dp) {
    val ctx = LocalContext.current
    // An icon file supplied for this package wins when it can be decoded.
    val externalPath = LocalTvIcons.current[pkg]
    if (externalPath != null) {
        // The decode is remembered per path and wrapped in runCatching. A thrown error or a null
        // bitmap both leave `bmp` null, and drawing falls through to the badge.
        val bmp = remember(externalPath) { runCatching { BitmapFactory.decodeFile(externalPath)?.asImageBitmap() }.getOrNull() }
        if (bmp != null) {
            Image(bmp, contentDescription = label, modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.24f)))
            // The early return stops the badge from being drawn under the image.
            return
        }
    }
    // With no keys, the logo map is built once for this spot in the composition and reused on
    // every recomposition.
    val logos = remember { BrandIcons.get(ctx) }
    val vec = AppLabels.iconSlug(pkg)?.let { logos[it] }
    // Brand logos get a white badge. Others use floorMod, which keeps the index in 0..5 even for a
    // negative hash: a hash of -7 gives 5, where -7 % 6 would give -1 and throw.
    val tint = if (vec != null) Color.White else groupTints[Math.floorMod(pkg.hashCode(), groupTints.size)]
    Box(
        modifier = Modifier.size(size).clip(CircleShape)
            .background(tint)
            .border(1.5.dp, Tidy.line, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The logo canvas is 58% of the badge. At the default 36dp that is about 20.9dp, which
        // leaves a ring of white inside the border.
        if (vec != null) Canvas(Modifier.size(size * 0.58f)) {
            // logo paths are laid out on a 24×24 grid
            val scaleX = this.size.width / 24f
            // Scaling about Offset.Zero maps the 24-unit grid's origin to the canvas's top-left.
            // At 20.9dp each grid unit becomes about 0.87dp.
            val scaleY = this.size.height / 24f
            withTransform({ scale(scaleX, scaleY, Offset.Zero) }) { drawPath(vec.path, vec.color) }
        } else {
            // The initials come from the label, not the package name, in ink, so they read on
            // every tint.
            Text(
                AppLabels.initials(label), color = Tidy.ink,   // dark ink reads well on every tint
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// A chunky progress bar.
@Composable
fun ProgressBar(fraction: Float, color: Color = Tidy.blue) {
    // The outer clip rounds the track, and the inner bar carries its own pill shape, so its right
    // end is rounded too.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 20.dp)
            .clip(RoundedCornerShape(99.dp)).background(Color.White)
            .border(2.dp, Tidy.ink, RoundedCornerShape(99.dp))
    ) {
        // The fraction is clamped to 0..1 before use: 1.3 fills the track, and -0.2 gives a
        // zero-width bar.
        Box(
            modifier = Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).heightIn(min = 20.dp)
                .background(color, RoundedCornerShape(99.dp))
        )
    }
}
