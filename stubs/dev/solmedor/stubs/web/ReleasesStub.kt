// Stand-in for the code host's releases service, whose "latest release" JSON UpdateCheck reads;
// the real one can't be had here. A small HTTP server on 127.0.0.1 that keeps the releases it is
// given per repository: POST /repos/{owner}/{repo}/releases with {tag_name, html_url?, draft?,
// prerelease?} adds one, GET .../releases lists them, and GET .../releases/latest answers the
// newest that is neither a draft nor a pre-release (404 while there is none).
package dev.solmedor.stubs.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ReleasesStub(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val releases = mutableMapOf<String, MutableList<JsonObject>>()

    val base get() = "http://127.0.0.1:${server.address.port}"

    /** The URL UpdateCheck reads for [repo] ("owner/name"). */
    fun latestUrl(repo: String) = "$base/repos/$repo/releases/latest"

    init {
        server.createContext("/repos/") { ex -> ex.serve(::handle) }
        server.start()
    }

    /** Adds a release to [repo], as the POST does. */
    @Synchronized
    fun publish(repo: String, tag: String, htmlUrl: String? = null, draft: Boolean = false, prerelease: Boolean = false): JsonObject {
        val list = releases.getOrPut(repo) { mutableListOf() }
        val release = buildJsonObject {
            put("id", list.size + 1)
            put("tag_name", tag)
            put("html_url", htmlUrl ?: "$base/$repo/releases/tag/$tag")
            put("draft", draft)
            put("prerelease", prerelease)
        }
        list += release
        return release
    }

    private fun handle(ex: HttpExchange) {
        // /repos/{owner}/{repo}/releases[/latest]
        val parts = ex.requestURI.path.trim('/').split('/')
        if (parts.size !in 4..5 || parts[3] != "releases") return ex.reply(404, NOT_FOUND)
        val repo = "${parts[1]}/${parts[2]}"
        val latest = parts.getOrNull(4)
        when {
            latest == null && ex.requestMethod == "POST" -> {
                val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
                val tag = (body?.get("tag_name") as? JsonPrimitive)?.content
                if (body == null || tag.isNullOrBlank()) return ex.reply(422, """{"message":"Validation Failed"}""")
                fun flag(k: String) = (body[k] as? JsonPrimitive)?.booleanOrNull ?: false
                ex.reply(201, publish(repo, tag, (body["html_url"] as? JsonPrimitive)?.content, flag("draft"), flag("prerelease")).toString())
            }
            ex.requestMethod != "GET" -> ex.reply(405, "")
            latest == null -> ex.reply(200, JsonArray(synchronized(this) { releases[repo].orEmpty().reversed() }).toString())
            latest == "latest" -> {
                val r = synchronized(this) {
                    releases[repo].orEmpty().lastOrNull { it.flag("draft") == false && it.flag("prerelease") == false }
                }
                if (r == null) ex.reply(404, NOT_FOUND) else ex.reply(200, r.toString())
            }
            else -> ex.reply(404, NOT_FOUND)
        }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val NOT_FOUND = """{"message":"Not Found"}"""
        fun JsonObject.flag(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    }
}

/** `main [port] [owner/repo tag]...`: serves the given releases until stopped and prints their URLs. */
fun main(args: Array<String>) {
    val stub = ReleasesStub(args.getOrNull(0)?.toInt() ?: 8081)
    args.drop(1).chunked(2).filter { it.size == 2 }.forEach { (repo, tag) ->
        stub.publish(repo, tag)
        println("$repo: -Dsolmedor.update.url=${stub.latestUrl(repo)}")
    }
    println("releases service on ${stub.base}")
}
