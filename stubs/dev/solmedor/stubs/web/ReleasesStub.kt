// Stand-in for the code host's releases service, whose "latest release" JSON UpdateCheck reads.
// A small HTTP server on 127.0.0.1 that keeps the newest release
// it is given per repository ([ReleasesStub.publish]) and answers it to
// GET /repos/{owner}/{repo}/releases/latest (404 while there is none).
package dev.solmedor.stubs.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReleasesStub(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val latest = mutableMapOf<String, JsonObject>()

    val base get() = "http://127.0.0.1:${server.address.port}"

    /** The URL UpdateCheck reads for [repo] ("owner/name"). */
    fun latestUrl(repo: String) = "$base/repos/$repo/releases/latest"

    init {
        server.createContext("/repos/") { ex -> ex.serve(::handle) }
        server.start()
    }

    /** Adds a release to [repo]; it becomes the latest. */
    @Synchronized
    fun publish(repo: String, tag: String, htmlUrl: String? = null) {
        latest[repo] = buildJsonObject {
            put("tag_name", tag)
            put("html_url", htmlUrl ?: "$base/$repo/releases/tag/$tag")
        }
    }

    private fun handle(ex: HttpExchange) {
        // /repos/{owner}/{repo}/releases/latest
        val parts = ex.requestURI.path.trim('/').split('/')
        if (parts.size != 5 || parts[3] != "releases" || parts[4] != "latest") return ex.reply(404, NOT_FOUND)
        if (ex.requestMethod != "GET") return ex.reply(405, "")
        val r = synchronized(this) { latest["${parts[1]}/${parts[2]}"] }
        if (r == null) ex.reply(404, NOT_FOUND) else ex.reply(200, r.toString())
    }

    override fun close() = server.stop(0)

    private companion object {
        const val NOT_FOUND = """{"message":"Not Found"}"""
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
