/*
 * Builds a JSON feedback report from a FeedbackDraft plus fixed app, device and user fields, then
 * posts it through a swappable Http transport on the IO dispatcher. send reduces the transport's
 * status code and Location header to one Boolean, and on a 302 it fetches the redirect target to
 * read its success flag. The default transport disables redirect following so that the 302 reaches
 * send intact. shrinkScreenshot is a standalone helper that downsizes image bytes.
 */
package dev.solmedor.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WinkleFeedback(
    private val version: String,
    private val device: String,
    private val os: String,
    private val userId: String,
    private val http: Http = Http.URL_CONNECTION,
    private val endpoint: String = ENDPOINT,
) {
    interface Http {
        /** POST JSON, returning status plus Location header (for Apps Script 302). */
        fun post(url: String, json: String): Pair<Int, String?>

        fun get(url: String): String

        companion object {
            val URL_CONNECTION = object : Http {
                override fun post(url: String, json: String): Pair<Int, String?> {
                    val c = URL(url).openConnection() as HttpURLConnection
                    try {
                        c.requestMethod = "POST"
                        // Without this, the connection would follow the 302 itself, and send would
                        // never see the status or the Location header.
                        c.instanceFollowRedirects = false
                        c.connectTimeout = 15_000
                        c.readTimeout = 45_000
                        c.doOutput = true
                        c.setRequestProperty("Content-Type", "application/json")
                        c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                        // Reading responseCode sends the request and waits for the status;
                        // getHeaderField returns null when no Location header is present.
                        return c.responseCode to c.getHeaderField("Location")
                    } finally {
                        c.disconnect()
                    }
                }

                override fun get(url: String): String {
                    val c = URL(url).openConnection() as HttpURLConnection
                    try {
                        c.connectTimeout = 15_000
                        c.readTimeout = 15_000
                        // inputStream throws on error statuses, so a failing GET raises instead of
                        // returning a body, and send catches that.
                        return c.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
                    } finally {
                        c.disconnect()
                    }
                }
            }
        }
    }

    fun payload(d: FeedbackDraft): JSONObject {
        // Null and blank logs both become null, so no log section header is appended for them.
        val log = d.log?.takeUnless { it.isBlank() }
        val full = buildString {
            append(d.message.trim())
            if (log != null) {
                append("\n\n--- SolmeDor log ---\n")
                // Keeps only the newest tail: a 50,000-character log contributes its last 20,000
                // characters.
                append(log.takeLast(MAX_LOG))
            }
        }
        return JSONObject().apply {
            put("app", APP_NAME)
            put("type", d.kind.wire)
            put("feedback", full)
            put("page", d.page)
            put("platform", "android")
            put("version", version)
            put("device", device)
            put("os", os)
            put("email", d.email.trim())
            put("user_id", userId)
            put("source", "in-app")
            // With no screenshot the key is left out entirely; NO_WRAP keeps the base64 on a
            // single line.
            d.screenshot?.let { png ->
                put(
                    "screenshot_base64",
                    Base64.encodeToString(png, Base64.NO_WRAP),
                )
            }
        }
    }

    /**
     * Public web form: a 302 points to a result URL with JSON; the feedback counts as
     * sent unless that JSON reports success = false.
     */
    suspend fun send(d: FeedbackDraft): Boolean = withContext(Dispatchers.IO) {
        // Any exception from building the payload or posting turns into false.
        runCatching {
            val (code, location) = http.post(endpoint, payload(d).toString())
            // Only 200 and 302 are treated as success; any other status, including other 2xx
            // codes, gives false.
            when {
                code == 200 -> true
                code == 302 -> {
                    if (location == null) {
                        // A 302 with no Location counts as sent.
                        true
                    } else {
                        runCatching {
                            // An unreachable result URL, a non-JSON body or a missing success key
                            // all default to sent.
                            JSONObject(http.get(location)).optBoolean("success", true)
                        }.getOrDefault(true)
                    }
                }
                else -> false
            }
        }.getOrDefault(false)
    }

    companion object {
        const val ENDPOINT = "https://script.google.com/macros/s/DEPLOYMENT_ID/exec"
        const val APP_NAME = "SolmeDor"
        /**
         * Measured in characters of the log string, not bytes.
         */
        private const val MAX_LOG = 20_000

        /**
         * Caps the longer edge at 1280 px and re-encodes as JPEG quality 70.
         */
        fun shrinkScreenshot(bytes: ByteArray): ByteArray? {
            return try {
                // Bytes that don't decode to a bitmap give null.
                val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
                val maxEdge = 1280f
                // Example: 2560x1440 gives scale 0.5 and becomes 1280x720, while 800x600 gives
                // min(1, 1.6) = 1 and is only re-encoded.
                val scale = minOf(1f, maxEdge / maxOf(src.width, src.height))
                val bmp = if (scale < 1f) {
                    Bitmap.createScaledBitmap(
                        src,
                        (src.width * scale).toInt(),
                        (src.height * scale).toInt(),
                        true,
                    )
                } else {
                    src
                }
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, out)
                out.toByteArray()
            } catch (_: Throwable) {
                // Because Throwable is caught, an OutOfMemoryError during decode or scaling also
                // yields null.
                null
            }
        }
    }
}
