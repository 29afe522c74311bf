package dev.solmedor.app.net

import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.ops.TvReader
import dev.solmedor.stubs.tv.StandInTv
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AdbBackend against the stand-in TV, on 127.0.0.1 only. */
@RunWith(RobolectricTestRunner::class)
class AdbBackendTest {
    /**
     * A fresh temp directory for each test instance; the keys subfolder does not exist yet when
     * the backend first gets the file.
     */
    private val keyFile = File(Files.createTempDirectory("keys").toFile(), "keys/adbkey.pem")
    private fun backend() = AdbBackend(Discovery(RuntimeEnvironment.getApplication()) {}, keyFile) {}
    private val here = FoundTv("127.0.0.1", legacyOpen = true)

    @Test
    fun connectsOn5555AndReadsTheTv() = runBlocking {
        var asked = 0
        StandInTv(allow = { asked++; true }).use { tv ->
            val link = backend().connect(here) {}
            assertEquals(Attempt.CONNECTED, link.attempt)
            val shell = link.shell!!
            assertEquals(tv.fake.props["ro.product.model"], TvReader.snapshot(shell).info.model)
            shell.push(byteArrayOf(1, 2, 3), "/data/local/tmp/a.apk")
            assertArrayEquals(byteArrayOf(1, 2, 3), tv.fake.pushed["/data/local/tmp/a.apk"])
            // 200 000 bytes, which are checked only by size on the way back.
            tv.fake.apkFiles["/data/app/b/base.apk"] = ByteArray(200_000) { it.toByte() }
            assertEquals(200_000, shell.pull("/data/app/b/base.apk")?.size)
            shell.openSession()!!.use { it.send("input keyevent 3") }
            backend().close(shell)
            // The key is kept: a new start is let in without asking again.
            assertEquals(Attempt.CONNECTED, backend().connect(here) {}.attempt)
            assertEquals(1, asked)
            assertTrue("input keyevent 3" in tv.fake.commands)
        }
    }
}
