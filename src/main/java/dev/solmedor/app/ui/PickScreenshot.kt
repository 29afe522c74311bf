package dev.solmedor.app.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickScreenshot(
    context: Context,
    uri: Uri,
): ByteArray? {
    // Reading and shrinking run on IO; the caller stores the result on its own context.
    return withContext(Dispatchers.IO) { readScreenshot(context, uri) }
}
