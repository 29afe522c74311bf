/*
 * Shows the send-files screen and turns documents chosen in the system picker into PickedFile
 * values for the caller. The picker callback reads each document's display name and size through
 * the content resolver. It then hands the whole batch to onPicked, giving each file a lazy opener
 * for its stream. The caller owns FilesState: this screen only reads its items and free space, and
 * reports cancel, retry and back taps through callbacks keyed by item id. SendRow picks one layout
 * per SendStatus, and formatBytes renders sizes for the rows and the free-space chip.
 */
package dev.solmedor.app.ui.screens

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.SdStorage
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solmedor.app.FilesState
import dev.solmedor.app.PickedFile
import dev.solmedor.app.SendItem
import dev.solmedor.app.SendStatus
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Check
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.IconBadge
import dev.solmedor.app.ui.InfoChip
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.ProgressBar
import dev.solmedor.app.ui.SafetyBanner
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TopBar
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToLong

/** Send files to the TV. */
@Composable
fun SendFilesScreen(
    s: FilesState,
    tvName: String?,
    onPicked: (List<PickedFile>) -> Unit,
    onCancel: (Int) -> Unit,
    onRetry: (Int) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // An empty result, such as a dismissed picker, calls nothing, so onPicked never receives an
    // empty list.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            onPicked(uris.map { uri ->
                // Name and size come from the provider; anything missing falls back to defaults.
                var name = "file"
                // A size of 0 remains when the provider gives no SIZE value. SendRow then shows "1
                // KB" and holds the progress bar at 0.
                var size = 0L
                // runCatching swallows any exception from the query, so a failing provider leaves
                // the defaults instead of dropping the file from the batch.
                runCatching {
                    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                                // getColumnIndex returns -1 for an absent column, hence the >= 0
                                // guard before reading a value.
                                if (nameIdx >= 0 && !cursor.isNull(nameIdx)) name = cursor.getString(nameIdx) ?: "file"
                                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
                            }
                        }
                }
                // The lambda opens the stream only when invoked, not at pick time. If
                // openInputStream returns null, error throws IllegalStateException to whoever
                // invokes it.
                PickedFile(name, size) { resolver.openInputStream(uri) ?: error("can't open") }
            })
        }
    }

    ScreenFrame(
        top = { TopBar("My TV", onBack = onBack, tvName = tvName) },
        bottom = {
            BigButton("Choose files", { picker.launch(arrayOf("*/*")) })
        },
    ) {
        // The welcome column shows only until the first item exists. The free-space chip can still
        // render below it.
        if (s.items.isEmpty()) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                HeroMascot(mood = Mood.STAND, size = 110.dp)
                Title("Send files to your TV", align = TextAlign.Center)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    FileKind(Icons.Rounded.Image, "Photos", Tidy.blue)
                    FileKind(Icons.Rounded.Movie, "Videos", Tidy.purple)
                    FileKind(Icons.Rounded.MusicNote, "Music", Tidy.orange)
                    FileKind(Icons.Rounded.Description, "Docs", Tidy.green)
                }
                Body("Saved in Downloads › SolmeDor", align = TextAlign.Center)
            }
        }

        // The chip appears only once freeBytes is known, that is, non-null.
        s.freeBytes?.let {
            InfoChip(
                Icons.Rounded.SdStorage,
                "${formatBytes(it)} free on the TV",
                Tidy.grey, Tidy.ink,
            )
        }

        s.items.forEach { item ->
            SendRow(item, onCancel = onCancel, onRetry = onRetry)
        }

        // all is true for an empty list, so the any check keeps the banner hidden until at least
        // one item exists. A single waiting, failed or skipped item also hides it.
        if (s.items.any { it.status == SendStatus.SENT } &&
            s.items.all { it.status == SendStatus.SENT }
        ) {
            SafetyBanner("Sent. On the TV, open Downloads › SolmeDor.")
        }
    }
}

@Composable
private fun FileKind(icon: ImageVector, label: String, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        IconBadge(icon, color, size = 52.dp)
        Text(label, style = MaterialTheme.typography.labelMedium, color = Tidy.ink)
    }
}

@Composable
private fun SendRow(item: SendItem, onCancel: (Int) -> Unit, onRetry: (Int) -> Unit) {
    Outline {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium, color = Tidy.ink,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Body(formatBytes(item.size))
            // Only WAITING offers Cancel and only FAILED offers Try again. NO_SPACE and CANCELLED
            // rows are final and offer no action.
            when (item.status) {
                SendStatus.WAITING -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Waiting…", modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium, color = Tidy.muted)
                    TextLink("Cancel", onClick = { onCancel(item.id) })
                }
                SendStatus.SENDING -> {
                    ProgressBar(
                        if (item.size > 0) (item.sent.toFloat() / item.size).coerceIn(0f, 1f) else 0f
                    )
                    Body("${formatBytes(item.sent)} of ${formatBytes(item.size)}")
                }
                SendStatus.SENT -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Check(Tidy.green, size = 22.dp)
                    Spacer(Modifier.width(8.dp))
                    // Falls back to the picked name when the item has no savedAs value.
                    Text("Saved as ${item.savedAs ?: item.name}",
                        style = MaterialTheme.typography.bodyMedium, color = Tidy.greenInk)
                }
                SendStatus.NO_SPACE -> Note("Not enough space on the TV")
                SendStatus.FAILED -> {
                    Note("Didn't send. Check the TV is on.")
                    TextLink("Try again", onClick = { onRetry(item.id) })
                }
                SendStatus.CANCELLED -> Body("Skipped")
            }
        }
    }
}

/**
 * Uses 1024-based units and Locale.US, so the decimal separator is always a dot. Examples:
 * 1,572,864 bytes gives "1.5 MB" and 3,000,000,000 gives "2.8 GB". Below 1 MB the value is whole
 * kilobytes with a floor of 1. So 0 or 500 bytes shows "1 KB", and 1,048,575 rounds up to "1024
 * KB" rather than switching to MB.
 */
private fun formatBytes(bytes: Long): String {
    val b = bytes.toDouble()
    return when {
        b >= 1024.0 * 1024 * 1024 -> "%.1f GB".format(Locale.US, b / (1024.0 * 1024 * 1024))
        b >= 1024.0 * 1024 -> "%.1f MB".format(Locale.US, b / (1024.0 * 1024))
        else -> "%d KB".format(Locale.US, max(1L, (b / 1024.0).roundToLong()))
    }
}
