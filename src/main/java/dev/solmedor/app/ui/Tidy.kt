package dev.solmedor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import dev.solmedor.app.R

/** The app's palette: every screen draws with these colours. */
object Tidy {
    val ink = Color(0xFF1B1B3A)
    val muted = Color(0xFF5C6078)
    val backdrop = Color(0xFFE4EBFF)
    val card = Color.White
    val line = Color(0xFFD5D9E6)
    val grey = Color(0xFFE4E6EE)
    val blue = Color(0xFF2F6BFF)
    val blueSoft = Color(0xFFE2EAFF)
    val green = Color(0xFF1E9E55)
    val greenSoft = Color(0xFFDDF5E6)
    val greenInk = Color(0xFF0E5A2E)
    val red = Color(0xFFD93A3A)
    val redSoft = Color(0xFFFDE2E2)
    val amber = Color(0xFFFFF0C4)
    val amberInk = Color(0xFF6A4700)
    val orange = Color(0xFFFF7A2F)
    val purple = Color(0xFF8A4FFF)
    val yellow = Color(0xFFFDD937)
}

// The bundled Nunito, in the heavy weights the app's type uses.
private val Nunito = FontFamily(Font(R.font.nunito, FontWeight.Bold), Font(R.font.nunito, FontWeight.ExtraBold))

private fun TextStyle.nunito(weight: FontWeight = FontWeight.Bold) = copy(fontFamily = Nunito, fontWeight = weight)

/** Material theme in the Tidy colours and Nunito type. */
@Composable
fun TidyTheme(content: @Composable () -> Unit) {
    val t = Typography()
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Tidy.blue, onPrimary = Color.White, secondary = Tidy.green, error = Tidy.red,
            background = Tidy.backdrop, surface = Tidy.card, onSurface = Tidy.ink, onSurfaceVariant = Tidy.muted,
            outline = Tidy.line,
        ),
        typography = Typography(
            headlineMedium = t.headlineMedium.nunito(FontWeight.ExtraBold),
            headlineSmall = t.headlineSmall.nunito(FontWeight.ExtraBold),
            titleLarge = t.titleLarge.nunito(FontWeight.ExtraBold),
            titleMedium = t.titleMedium.nunito(),
            titleSmall = t.titleSmall.nunito(),
            bodyLarge = t.bodyLarge.nunito(),
            bodyMedium = t.bodyMedium.nunito(),
            bodySmall = t.bodySmall.nunito(),
            labelLarge = t.labelLarge.nunito(FontWeight.ExtraBold),
            labelMedium = t.labelMedium.nunito(),
            labelSmall = t.labelSmall.nunito(),
        ),
        content = content,
    )
}

/** A filled star glyph. */
@Composable
fun Star(color: Color, size: Dp) = Icon(Icons.Rounded.Star, null, Modifier.size(size), tint = color)
