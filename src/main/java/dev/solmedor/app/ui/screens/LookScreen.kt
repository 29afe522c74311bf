/*
 * Builds the screen for choosing the home-screen look, driven entirely by a LookState and three
 * callbacks. LookScreen lays out every LookId entry plus a trailing "Your photo" card in rows of
 * two, marking the card whose id matches look.current and showing a spinner on the one matching
 * look.applying. Tapping a built-in card calls onApplyLook. The photo card launches the system
 * image picker, reads the picked file's name and size, and hands a PickedFile to onApplyPhoto.
 * While any apply is in progress, the cards and the Done button are disabled.
 */
package dev.solmedor.app.ui.screens

import android.graphics.BitmapFactory
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import dev.solmedor.app.LookId
import dev.solmedor.app.LookState
import dev.solmedor.app.PickedFile
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.ChoiceCard
import dev.solmedor.app.ui.InfoChip
import dev.solmedor.app.ui.MoreInfo
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.TopBar
import dev.solmedor.app.ui.Title

/**
 * Home-screen look picker: the built-in looks, each shown with its bundled screenshot,
 * plus a card for using one of the user's own photos.
 */
@Composable
fun LookScreen(look: LookState, onClose: () -> Unit, onApplyLook: (LookId) -> Unit, onApplyPhoto: (PickedFile) -> Unit) {
    val ctx = LocalContext.current
    val cr = ctx.contentResolver
    // Any non-null applying value counts as work in progress, so a second apply cannot start until
    // the state clears it.
    val working = look.applying != null

    // The picker returns a null uri when the user backs out without choosing, and in that case
    // nothing is applied.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // These defaults survive if the query throws, returns no row, or lacks a column, so
            // the photo is still sent as "photo" with size 0.
            var name = "photo"
            var size = 0L
            // runCatching swallows any resolver exception here, so only the metadata is lost, not
            // the selection.
            runCatching {
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { if (it.moveToFirst()) {
                        // getColumnIndex gives -1 for a column the provider does not offer, and
                        // the isNull check avoids reading a missing value.
                        it.getColumnIndex(OpenableColumns.DISPLAY_NAME).let { i -> if (i >= 0 && !it.isNull(i)) name = it.getString(i) ?: name }
                        it.getColumnIndex(OpenableColumns.SIZE).let { i -> if (i >= 0 && !it.isNull(i)) size = it.getLong(i) }
                    } }
            }
            // A stream opener is passed rather than an open stream. Each invocation of the lambda
            // opens a fresh stream from the uri, and it throws IllegalStateException("can't open")
            // if the resolver returns null.
            onApplyPhoto(
                PickedFile(name, size) { cr.openInputStream(uri) ?: error("can't open") }
            )
        }
    }

    ScreenFrame(
        top = { TopBar("Home screen", onBack = onClose, tvName = null) },
        bottom = { BigButton("Done", onClose, enabled = !working) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Title("Pick a look", Modifier.weight(1f))
            MoreInfo("Looks") {
                Text("Pick one of the built-in looks for the home screen, or use one of your own photos.")
            }
        }
        look.message?.let { m ->
            if (m.ok) InfoChip(Icons.Rounded.CheckCircle, m.message) else Note(m.message)
        }

        // The string "photo" is the id that current and applying use for the user's own image,
        // alongside each LookId's id string.
        val photoCurrent = look.current == "photo"
        // The trailing null stands for the "Your photo" card.
        val entries = LookId.entries + null
        // chunked(2) pairs the cards. For example, five looks plus the null make six entries and
        // three full rows, while four looks make five entries, leaving a final row with only the
        // photo card.
        entries.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { id ->
                    Box(Modifier.weight(1f)) {
                        // A null entry is the photo card, and every other entry is a built-in
                        // look.
                        if (id != null) {
                            LookCard(
                                id = id,
                                selected = look.current == id.id,
                                applying = look.applying == id.id,
                                enabled = !working,
                                onClick = { onApplyLook(id) },
                            )
                        } else {
                            ChoiceCard(
                                title = "Your photo",
                                selected = photoCurrent,
                                onClick = {
                                    picker.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly
                                        )
                                    )
                                },
                                enabled = !working,
                            ) {
                                Box(
                                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp))
                                        .background(Tidy.blueSoft),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The add icon is replaced by a spinner only while the photo
                                    // itself is being applied.
                                    if (look.applying == "photo") Spinner(26.dp)
                                    else Icon(Icons.Rounded.AddPhotoAlternate, "Add your photo", Modifier.size(36.dp), tint = Tidy.blue)
                                }
                            }
                        }
                    }
                }
                // Keep a lone card at half width.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // This progress text appears below the grid only for photo applies, not for built-in
        // looks.
        if (look.applying == "photo") {
            Text("Making it TV-sized and sending…", color = Tidy.ink, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Shows one built-in look as a selectable card with its screenshot, darkening it with a spinner
 * while that look is being applied.
 */
@Composable
private fun LookCard(id: LookId, selected: Boolean, applying: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on id, so the asset is decoded once per look rather than on every recomposition. A
    // missing or undecodable file yields null.
    val shot = remember(id) {
        runCatching { ctx.assets.open("themes/${id.id}/screenshot.jpg").use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    ChoiceCard(title = id.title, selected = selected, onClick = onClick, enabled = enabled) {
        // The ink background is what shows when the screenshot could not be loaded.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp))
                .background(Tidy.ink),
        ) {
            // Crop scales the screenshot to cover the 16:9 box, trimming whatever overflows
            // instead of letterboxing.
            if (shot != null) Image(
                bitmap = shot.asImageBitmap(), contentDescription = "${id.title} look",
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentScale = ContentScale.Crop,
            )
            // matchParentSize lays the translucent scrim exactly over the screenshot area without
            // changing the card's size.
            if (applying) Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center) { Spinner(26.dp, Color.White) }
        }
    }
}
