/*
 * Keeps RatingState as JSON in one file, rereading it before each update so recordAsk and
 * recordDone change only their own fields.
 */
package dev.solmedor.app.data

import kotlinx.serialization.json.Json
import java.io.File

class RatingStore(private val file: File, private val now: () -> Long = { System.currentTimeMillis() }) {
    private val json = Json { ignoreUnknownKeys = true }
    // A missing or unreadable file reads as the default state.
    fun read(): RatingState = try { json.decodeFromString(RatingState.serializer(), file.readText()) } catch (_: Throwable) { RatingState() }
    private fun write(s: RatingState) {
        file.parentFile?.mkdirs()
        try { file.writeText(json.encodeToString(RatingState.serializer(), s)) } catch (_: Throwable) { }
    }
    fun recordAsk() { val s = read(); write(s.copy(asks = s.asks + 1, lastAskAt = now())) }
    fun recordDone() { write(read().copy(done = true)) }
}
