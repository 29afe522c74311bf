package dev.solmedor.app.ui

import android.content.Context
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import dev.solmedor.core.lists.AppLabels
import kotlin.math.cos
import kotlin.math.sin

/** A brand mark: a filled [path] on a 24×24 grid, drawn in [color]. */
class BrandIcon(val path: Path, val color: Color)

/**
 * Marks for the slugs that AppLabels.iconSlug gives, [AppLabels.ALL_SLUGS]. No brand art ships
 * with the app: each brand gets a plain solid shape, and no two brands share both shape and colour.
 */
object BrandIcons {
    // Seven colours that read on the white badge, times five shapes: 35 distinct marks.
    private val COLORS = listOf(
        Color(0xFFD32F2F), Color(0xFF1565C0), Color(0xFF2E7D32), Color(0xFFEF6C00),
        Color(0xFF6A1B9A), Color(0xFF00838F), Color(0xFF4E342E),
    )

    private val all: Map<String, BrandIcon> by lazy {
        AppLabels.ALL_SLUGS.withIndex().associate { (i, slug) -> slug to BrandIcon(shape(i % 5), COLORS[i % COLORS.size]) }
    }

    fun get(context: Context): Map<String, BrandIcon> = all

    private fun shape(kind: Int): Path = Path().apply {
        when (kind) {
            0 -> addOval(Rect(2f, 2f, 22f, 22f))
            1 -> addRect(Rect(3f, 3f, 21f, 21f))
            else -> {
                // A regular polygon around the centre: triangle, diamond, hexagon.
                val n = kind + 1 + (kind / 4) // 3, 4, 6
                for (k in 0 until n) {
                    val a = Math.PI * 2 * k / n - Math.PI / 2
                    val x = 12f + 10f * cos(a).toFloat()
                    val y = 12f + 10f * sin(a).toFloat()
                    if (k == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
        }
    }
}
