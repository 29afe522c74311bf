package dev.solmedor.app.ui

import android.content.Context
import android.net.Uri
import dev.solmedor.app.data.WinkleFeedback

// Reads the picked image and shrinks it; any read failure yields null.
internal fun readScreenshot(
    context: Context,
    uri: Uri,
): ByteArray? {
    // A null stream from the resolver and any thrown read both end as null.
    val raw =
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            .getOrNull()
    return raw?.let { WinkleFeedback.shrinkScreenshot(it) }
}
