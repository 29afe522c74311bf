// Stand-in for the feedback web form (a script web app) that WinkleFeedback posts to.
// A small HTTP server on 127.0.0.1: a POST of a JSON report is checked and
// stored (in memory, and as <n>.json in a folder when one is given), then answered with a 302 to
// a result URL whose JSON says `success` true, or false with an `error`.
package dev.solmedor.stubs.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.put

class FeedbackFormStub(port: Int = 0, private val folder: File? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val results = mutableListOf<JsonObject>()

    /** The reports stored so far, in arrival order. */
    val received = mutableListOf<JsonObject>()

    /** Where WinkleFeedback should post. */
    val url get() = "http://127.0.0.1:${server.address.port}/exec"

    init {
        server.createContext("/exec") { ex -> ex.serve { if (it.requestMethod == "POST") post(it) else it.reply(405, "") } }
        server.createContext("/result/") { ex ->
            ex.serve {
                val n = it.requestURI.path.substringAfterLast('/').toIntOrNull()
                val r = synchronized(this) { n?.let(results::getOrNull) }
                if (r == null) it.reply(404, "") else it.reply(200, r.toString())
            }
        }
        server.start()
    }

    private fun post(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        val report = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        val error = when {
            report == null -> "not a JSON object"
            report.text("feedback").isBlank() -> "feedback is empty"
            report.text("type") !in TYPES -> "unknown type"
            else -> null
        }
        val n = synchronized(this) {
            if (report != null && error == null) {
                received += report
                folder?.let { it.mkdirs(); File(it, "${received.size}.json").writeText(body) }
            }
            results += buildJsonObject {
                put("success", error == null)
                if (error != null) put("error", error) else put("id", received.size)
            }
            results.size - 1
        }
        ex.responseHeaders.add("Location", "http://127.0.0.1:${server.address.port}/result/$n")
        ex.reply(302, "")
    }

    override fun close() = server.stop(0)

    private companion object {
        val TYPES = setOf("bug", "praise", "feature", "question")
        fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content.orEmpty()
    }
}

internal fun HttpExchange.reply(code: Int, body: String) {
    val bytes = body.toByteArray()
    if (bytes.isNotEmpty()) responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}

internal inline fun HttpExchange.serve(block: (HttpExchange) -> Unit) = try { block(this) } finally { close() }

/** `main [port] [folder]`: serves until stopped and prints the setting `solmedor.feedback.url`. */
fun main(args: Array<String>) {
    val stub = FeedbackFormStub(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.let(::File))
    println("feedback form: -Dsolmedor.feedback.url=${stub.url}")
}
