// Stand-in for a TV with ADB debugging on. It listens on 127.0.0.1 and
// speaks the ADB wire protocol: CNXN, AUTH with an Allow moment for a new key, OPEN/OKAY/WRTE/CLSE,
// `shell:` sessions, one-shot `shell:<command>` and `sync:` push and pull, answering every command
// through FakeTv. The wireless-debugging ports are plain: the connect port takes only paired keys,
// without TLS, and the pairing port takes one line, "PAIR <code> <public key>", answered "OK" or
// "FAIL <reason>", instead of SPAKE2.
package dev.solmedor.stubs.tv

import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.testing.FakeTv
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.Pipe
import okio.buffer
import okio.sink
import okio.source

/**
 * Ports are given as numbers, 0 for any free one, or null for none; the bound ones are read back from
 * [legacyPort], [connectPort] and [pairPort]. [allow] is the Allow prompt for a key the TV does not know yet.
 */
class StandInTv(
    val fake: FakeTv = FakeTv.googleTv(),
    legacyPort: Int? = 5555,
    connectPort: Int? = null,
    pairPort: Int? = null,
    val pairCode: String = (100_000..999_999).random().toString(),
    private val allow: (publicKey: String) -> Boolean = { true },
) : AutoCloseable {
    private val trusted = ConcurrentHashMap.newKeySet<String>()
    private val servers = mutableListOf<ServerSocket>()
    val legacyPort: Int? = legacyPort?.let { listen(it) { s -> adb(s, prompt = true) } }
    var connectPort: Int? = connectPort?.let { listen(it) { s -> adb(s, prompt = false) } }
        private set
    val pairPort: Int? = pairPort?.let { listen(it, ::pair) }

    override fun close() = servers.forEach { it.close() }

    /** As after a restart: the connect port closes and opens again on a free one; the paired keys stay. */
    fun moveConnectPort() {
        servers.first { it.localPort == connectPort }.close()
        connectPort = listen(0) { s -> adb(s, prompt = false) }
    }

    private fun listen(port: Int, serve: (Socket) -> Unit): Int {
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress()).also { servers += it }
        thread(isDaemon = true, name = "tv-accept-$port") {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { runCatching { serve(it) } } }
            }
        }
        return server.localPort
    }

    private fun pair(s: Socket) {
        val words = s.source().buffer().readUtf8Line()?.split(' ') ?: return
        val ok = words.size == 3 && words[0] == "PAIR" && words[1] == pairCode
        if (ok) trusted += words[2]
        s.sink().buffer().writeUtf8(if (ok) "OK\n" else "FAIL Wrong pairing code\n").flush()
    }

    /** One ADB connection. Only the legacy port asks [allow]; the connect port takes paired keys alone. */
    private fun adb(s: Socket, prompt: Boolean) {
        val input = s.source().buffer()
        val output = s.sink().buffer()
        val send = { cmd: Int, a0: Int, a1: Int, data: ByteArray? ->
            val d = data ?: ByteArray(0)
            synchronized(output) {
                output.writeIntLe(cmd).writeIntLe(a0).writeIntLe(a1).writeIntLe(d.size)
                    .writeIntLe(d.sumOf { it.toInt() and 0xff }).writeIntLe(cmd.inv()).write(d).flush()
            }
        }
        val read = {
            val (cmd, a0, a1, size) = List(4) { input.readIntLe() }
            input.skip(8) // checksum, magic
            Message(cmd, a0, a1, input.readByteArray(size.toLong()))
        }
        if (read().command != CMD_CNXN) return
        val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
        send(CMD_AUTH, 1, 0, token)
        while (true) {
            val m = read()
            if (m.command != CMD_AUTH) return
            if (m.arg0 == AUTH_TYPE_SIGNATURE) {
                if (trusted.any { signedBy(it, token, m.payload) }) break
                send(CMD_AUTH, 1, 0, token)
            } else {
                // An unproven public key: the Allow prompt; Deny closes the connection.
                val key = String(m.payload).trimEnd('\u0000').substringBefore(' ')
                if (m.arg0 != AUTH_TYPE_RSA_PUBLIC || !prompt || !allow(key)) return
                trusted += key
                break
            }
        }
        val model = fake.props["ro.product.model"].orEmpty()
        send(CMD_CNXN, 0x01000000, 256 * 1024, "device::ro.product.model=$model;features=".toByteArray())
        val streams = ConcurrentHashMap<Int, BufferedSink>()
        var nextId = 1
        while (true) {
            val m = read()
            when (m.command) {
                CMD_OPEN -> {
                    val local = nextId++
                    val remote = m.arg0
                    val service = service(String(m.payload).trimEnd('\u0000'))
                    if (service == null) {
                        send(CMD_CLSE, 0, remote, null)
                        continue
                    }
                    val pipe = Pipe(1L shl 20)
                    streams[local] = pipe.sink.buffer()
                    send(CMD_OKAY, local, remote, null)
                    thread(isDaemon = true) {
                        val out = { b: ByteArray -> b.asList().chunked(64 * 1024).forEach { send(CMD_WRTE, local, remote, it.toByteArray()) } }
                        try {
                            pipe.source.buffer().use { service(it, out) }
                            send(CMD_CLSE, local, remote, null)
                        } catch (e: IOException) {
                            s.close() // a dropped link (FakeTv's TvConnectionLost is one) ends every stream
                        }
                        streams.remove(local)
                    }
                }
                CMD_WRTE -> {
                    streams[m.arg1]?.let { runCatching { it.write(m.payload).flush() } }
                    send(CMD_OKAY, m.arg1, m.arg0, null)
                }
                CMD_CLSE -> streams.remove(m.arg1)?.let { runCatching { it.close() } }
            }
        }
    }

    private fun service(destination: String): ((BufferedSource, (ByteArray) -> Unit) -> Unit)? = when {
        destination == "shell:" -> { input, out ->
            while (true) out(answer(input.readUtf8Line() ?: break).toByteArray())
        }
        destination.startsWith("shell:") -> { _, out -> out(answer(destination.removePrefix("shell:")).toByteArray()) }
        destination == "sync:" -> ::sync
        else -> null
    }

    /** The sync protocol: SEND path,mode then DATA… DONE, answered OKAY; RECV path, answered DATA… DONE or FAIL. */
    private fun sync(input: BufferedSource, out: (ByteArray) -> Unit) {
        while (true) {
            val id = input.readUtf8(4)
            val arg = input.readIntLe().toLong()
            when (id) {
                "SEND" -> {
                    val path = input.readUtf8(arg).substringBeforeLast(',')
                    val data = Buffer()
                    while (input.readUtf8(4) == "DATA") input.readIntLe().let { input.readFully(data, it.toLong()) }
                    input.readIntLe() // DONE's modification time
                    tv { push(data.readByteArray(), path) }
                    out(Buffer().writeUtf8("OKAY").writeIntLe(0).readByteArray())
                }
                "RECV" -> {
                    val bytes = tv { pull(input.readUtf8(arg)) }
                    val reply = Buffer()
                    if (bytes == null) {
                        reply.writeUtf8("FAIL").writeIntLe(25).writeUtf8("No such file or directory")
                    } else {
                        bytes.asList().chunked(64 * 1024).forEach { reply.writeUtf8("DATA").writeIntLe(it.size).write(it.toByteArray()) }
                        reply.writeUtf8("DONE").writeIntLe(0)
                    }
                    out(reply.readByteArray())
                }
                else -> return // QUIT
            }
        }
    }

    private fun answer(command: String): String = tv { run(command) }

    /** FakeTv is not thread-safe: one call at a time. Its TvConnectionLost becomes the dropped link. */
    private fun <T> tv(call: suspend TvShell.() -> T): T = synchronized(fake) {
        try {
            runBlocking { fake.call() }
        } catch (e: Exception) {
            throw IOException(e.message, e)
        }
    }

    /** Checks an AUTH signature: [token] under PKCS#1 v1.5 padding, signed by the key in ADB's format. */
    private fun signedBy(adbKey: String, token: ByteArray, signature: ByteArray): Boolean = runCatching {
        val b = ByteBuffer.wrap(Base64.getDecoder().decode(adbKey)).order(ByteOrder.LITTLE_ENDIAN)
        val words = b.getInt()
        b.getInt() // n0inv
        val n = ByteArray(words * 4).also { b.get(it) }.reversedArray()
        b.position(b.position() + words * 4) // R^2 mod n
        val key = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, n), BigInteger.valueOf(b.getInt().toLong())))
        val plain = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }.doFinal(signature)
        plain.takeLast(token.size).toByteArray().contentEquals(token)
    }.getOrDefault(false)
}

private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

private const val CMD_CNXN = 0x4e584e43
private const val CMD_AUTH = 0x48545541
private const val CMD_OPEN = 0x4e45504f
private const val CMD_OKAY = 0x59414b4f
private const val CMD_CLSE = 0x45534c43
private const val CMD_WRTE = 0x45545257
private const val AUTH_TYPE_SIGNATURE = 2
private const val AUTH_TYPE_RSA_PUBLIC = 3

/** Starts the stand-in TV with FakeTv.googleTv(); args: legacy, connect and pairing ports (5555 37000 37001). */
fun main(args: Array<String>) {
    val ports = args.map(String::toInt)
    val tv = StandInTv(
        FakeTv.googleTv(), ports.getOrElse(0) { 5555 }, ports.getOrElse(1) { 37000 }, ports.getOrElse(2) { 37001 },
        allow = { println("Allow debugging? Allowed the key ${it.take(12)}…"); true },
    )
    println("Stand-in TV on 127.0.0.1: ADB ${tv.legacyPort}, wireless debugging ${tv.connectPort}, pairing ${tv.pairPort} with code ${tv.pairCode}")
    Thread.currentThread().join()
}
