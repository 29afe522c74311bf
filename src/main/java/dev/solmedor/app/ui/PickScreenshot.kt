package dev.solmedor.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickScreenshot(
    context: Context,
    uri: Uri,
    screenshot: MutableState<ByteArray?>,
) {
    // Reading and shrinking run on IO; the state is written back on the caller's context.
    val bytes = withContext(Dispatchers.IO) { readScreenshot(context, uri) }
    screenshot.value = bytes
}
