package dev.solmedor.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import dev.solmedor.app.R
import dev.solmedor.app.ui.BrandIcons
import dev.solmedor.core.lists.AppLabels
import java.io.File
import java.io.FileOutputStream

/**
 * Renders the shareable "My TV, tidied" summary card as a 1080×1350 PNG with [Canvas]. No
 * network, no web view — the bundled font plus launcher icons go in, a bitmap comes out. The
 * mascot sits in the top-right corner so the copy has the left column, and the wordmark + call
 * to action close the bottom.
 *
 * Typography comes from the bundled Nunito variable font pinned to heavy weights.
 */
class ShareCard(private val context: Context, private val icons: Map<String, String>) {

    fun render(s: ShareStats): Bitmap {
        val w = WIDTH
        val h = HEIGHT
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // A missing or unloadable font falls back to the system bold face rather than failing the
        // render.
        val bold = runCatching { ResourcesCompat.getFont(context, R.font.nunito) }
            .getOrNull() ?: Typeface.DEFAULT_BOLD

        // Solid brand-blue background fills the whole card.
        c.drawColor(BLUE)

        // A yellow band along the bottom holds the footer.
        c.drawRect(0f, 1130f, w.toFloat(), h.toFloat(), Paint().apply { color = YELLOW })

        // The mascot sits in the top-right corner, 360 px tall.
        BitmapFactory.decodeResource(context.resources, R.drawable.mascot_cheer)
            ?.let { mascot ->
                val mh = 360f
                // Width keeps the source aspect ratio, so a 600×800 image is drawn 270 px wide.
                val mw = mascot.width * mh / mascot.height
                c.drawBitmap(
                    mascot,
                    null,
                    RectF(w - pad - mw, 70f, w - pad.toFloat(), 70f + mh),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
            }

        // "My TV, tidied." occupies the left column.
        c.drawText("My TV,", pad.toFloat(), 200f, p(bold, WHITE, heading))
        c.drawText("tidied.", pad.toFloat(), 312f, p(bold, YELLOW, heading))

        // The lead number: apps turned off, with its two-line unit to its right.
        val num = s.appsOff.toString()
        val numPaint = p(bold, WHITE, numSize)
        c.drawText(num, pad.toFloat(), 572f, numPaint)
        // The 28 px gap separates the unit text from the number's measured right edge, so it moves
        // with the digit count.
        val numRight = pad + numPaint.measureText(num) + 28f
        // The two unit lines stack to the right of the number, with the second baseline near the
        // number's 572 baseline; "1" reads as the singular "junk app".
        c.drawText(if (s.appsOff == 1) "junk app" else "junk apps", numRight, 492f, p(bold, WHITE, unit, 800))
        c.drawText("turned off", numRight, 564f, p(bold, WHITE, unit, 800))

        // The context lines, wrapped so a long brand / version string can't spill off the card.
        val detailLines = listOfNotNull(
            s.tvName?.let { "on my $it" },
            s.freedMb?.takeIf { it > 0 }?.let { "about $it MB of memory back" },
            if (s.newHome) "and a clean new home screen" else null,
        )
        var y = 632f
        val detail = detailLines.joinToString("\n")
        if (detail.isNotEmpty()) {
            // Wrap width is 1080 − 2 × 72 = 936, so lines stop at the same right margin as the
            // rest of the copy.
            val det = StaticLayout.Builder.obtain(detail, 0, detail.length, p(bold, WHITE, detailSize, 700), w - 2 * pad)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(10f, 1f)
                .setMaxLines(3)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build()
            // StaticLayout always draws from the origin, so the canvas is moved to the text
            // position and restored so later draws are unaffected.
            c.save()
            c.translate(pad.toFloat(), y)
            det.draw(c)
            c.restore()
            // The 50 px gap separates the detail text from the tile row; with no detail lines y
            // stays at 632.
            y += det.height + 50f
        }

        // App tiles: up to six in a row, each with a red minus badge top-right, and a "+N" for the rest.
        // The row is kept at or above y 942 so it stays clear of the footer band.
        val per = 6
        val step = 144f
        val tile = 118f
        // With no detail lines the row sits at 632; three wrapped lines push y past 942, so the
        // cap holds the tile bottom at 942 + 118 = 1060, still above the band at 1130.
        val rowY = minOf(y, 942f)
        val shown = s.apps.take(per)
        shown.forEachIndexed { i, (pkg, label) -> app(c, pkg, label, pad + i * step, rowY, tile, bold) }
        if (s.apps.size > shown.size) {
            // With six tiles shown, "+N" starts at 72 + 6 × 144 + 4 = 940.
            c.drawText("+${s.apps.size - shown.size}", pad + shown.size * step + 4f, rowY + tile * 0.66f, p(bold, WHITE, hSize))
        }

        // Wordmark (left) and the call to action (right), anchored to the card ends.
        c.drawText("SolmeDor", pad.toFloat(), 1265f, p(bold, INK, wordSize))
        val cta = p(bold, INK, ctaSize, 800)
        c.drawText("Free and open source", w - pad - cta.measureText("Free and open source"), 1222f, cta)
        c.drawText("solmedor.example", w - pad - cta.measureText("solmedor.example"), 1274f, cta)
        return bmp
    }

    private fun p(
        typeface: Typeface,
        color: Int,
        size: Float,
        wght: Int = 900,
    ) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        this.typeface = typeface
        setFontVariationSettings("'wght' $wght")
    }

    /** One app tile: the icon (or a fallback mark) and a red minus badge. */
    private fun app(c: Canvas, pkg: String, label: String, x: Float, y: Float, s: Float, b: Typeface) {
        val box = RectF(x, y, x + s, y + s)
        // Real launcher icon when cached, clipped to a rounded square; else the bundled brand
        // mark on a white disc; else the label's initials.
        val real = icons[pkg]?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
        if (real != null) {
            c.save()
            c.clipPath(Path().apply { addRoundRect(box, s * 0.24f, s * 0.24f, Path.Direction.CW) })
            c.drawBitmap(real, null, box, Paint(Paint.FILTER_BITMAP_FLAG))
            c.restore()
        } else {
            val well = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE }
            c.drawOval(box, well)
            val brand = AppLabels.iconSlug(pkg)?.let { BrandIcons.get(context)[it] }
            if (brand != null) {
                // Brand paths are drawn on a 24-unit grid.
                val sc = s * 0.58f / 24f
                c.save()
                c.translate(x + s * 0.21f, y + s * 0.21f)
                c.scale(sc, sc)
                val vectorPath = brand.path.asAndroidPath()
                c.drawPath(vectorPath, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = brand.color.toArgb() })
                c.restore()
            } else {
                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = INK
                    textSize = s * 0.36f
                    typeface = b
                    setFontVariationSettings("'wght' 800")
                    textAlign = Paint.Align.CENTER
                }
                // Moving the baseline down by 0.36 of the text size roughly centers the initials
                // vertically in the disc.
                c.drawText(AppLabels.initials(label), box.centerX(), box.centerY() + paint.textSize * 0.36f, paint)
            }
        }

        // Red minus badge with a dark ring, at the tile's top-right corner.
        val r = s * 0.20f
        // The badge center sits 0.6 r inside the corner, so it overhangs the tile; at s = 118, r
        // is about 23.6.
        val bx = box.right - r * 0.60f
        val by = box.top + r * 0.60f
        c.drawCircle(bx, by, r + 5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK })
        c.drawCircle(bx, by, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = RED })
        c.drawLine(
            bx - r * 0.5f, by, bx + r * 0.5f, by,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE; strokeWidth = r * 0.32f; strokeCap = Paint.Cap.ROUND },
        )
    }

    /** Writes the card as a PNG into [dir] and returns the file. */
    fun save(s: ShareStats, dir: File): File {
        dir.mkdirs()
        val out = File(dir, "solmedor-card.png")
        // PNG is lossless, so the quality value has no effect; each save overwrites the same file
        // name.
        FileOutputStream(out).use { render(s).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    private companion object {
        private const val WIDTH = 1080
        private const val HEIGHT = 1350
        private const val pad = 72
        private const val heading = 96f
        private const val numSize = 220f
        private const val unit = 60f
        private const val detailSize = 44f
        private const val hSize = 52f
        private const val wordSize = 80f
        private const val ctaSize = 38f
        /**
         * ARGB literals with alpha FF exceed Int range, so they are converted with toInt.
         */
        const val BLUE: Int = 0xFF2F6BFF.toInt()
        const val INK: Int = 0xFF1B1B3A.toInt()
        const val WHITE: Int = 0xFFFFFFFF.toInt()
        const val YELLOW: Int = 0xFFFDD937.toInt()
        const val RED: Int = 0xFFD93A3A.toInt()
    }
}

const val REPO = "https://git.example/solmedor/solmedor"
const val SITE = "https://solmedor.example"

/** The pre-filled share caption; the card comes first as the image. */
fun ShareStats.caption(): String = buildString {
    append("I tidied my TV with SolmeDor: $appsOff junk ")
    append(if (appsOff == 1) "app" else "apps")
    append(" turned off")
    freedMb?.takeIf { it > 0 }?.let { append(", about $it MB of memory back") }
    append(". Free and open source, no computer needed: $SITE")
}
