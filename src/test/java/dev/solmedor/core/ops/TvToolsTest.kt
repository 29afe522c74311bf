/*
 * Tests the smaller TV tools against FakeTv: private DNS that is turned on and restored, file
 * sending with safe unique names and its failure cases, and remote keys and text sent over one
 * reused shell session.
 */
package dev.solmedor.core.ops

import dev.solmedor.core.testing.FakeTv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class TvToolsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun `private DNS goes on and back off to what it was`() = runBlocking {
        val tv = FakeTv.googleTv()
        val dns = PrivateDns(tv, FileActionLog(File(tmp.root, "actions.jsonl")))
        // Turning on writes the provider's host to global/private_dns_specifier.
        assertEquals(AdBlockProvider.ADS, dns.turnOn(AdBlockProvider.ADS).provider)
        assertEquals("dns.adguard-dns.com", tv.settings["global/private_dns_specifier"])

        // Both keys were unset before, so turning off deletes the host and writes mode "off".
        assertEquals(DnsState("off", null), dns.turnOff())
        assertFalse("global/private_dns_specifier" in tv.settings)
    }

    @Test
    fun `files are sent under a safe unique name, unless there is no room or no link`() = runBlocking {
        val tv = FakeTv.googleTv()
        val sender = FileSender(tv)
        val taken = sender.takenNames().toMutableSet()
        val bytes = "hello".toByteArray()
        // "?" becomes "_", and a second send of the same name gets " (2)" before the extension;
        // send adds each name it uses to taken, while takenNames() reads the names back from the
        // TV.
        val first = sender.send("my clip?.mp4", 5, { bytes.inputStream() }, taken)
        val second = sender.send("my clip?.mp4", 5, { bytes.inputStream() }, taken)
        assertEquals(SendResult.Sent("/sdcard/Download/SolmeDor/my clip_.mp4"), first)
        assertEquals(SendResult.Sent("/sdcard/Download/SolmeDor/my clip_ (2).mp4"), second)
        assertEquals(setOf("my clip_.mp4", "my clip_ (2).mp4"), sender.takenNames())

        tv.freeKb = 100_000
        // Even a 1-byte file is refused at 100_000 KB free, so the check asks for more room than
        // the file's size alone; NoSpace reports the free space in bytes.
        assertEquals(SendResult.NoSpace(100_000L * 1024), sender.send("big.mkv", 1, { bytes.inputStream() }, taken))
        tv.freeKb = 8_000_000
        tv.dropOnPrefix = "push "
        assertEquals(SendResult.Disconnected, sender.send("x.txt", 5, { bytes.inputStream() }, taken))
        // A failed send does not reserve its name.
        assertFalse("x.txt" in taken)
    }

    @Test
    fun `remote keys and text go through one session, which is reopened after a drop`() = runBlocking {
        // With sessions supported, Remote keeps one shell session open for all keys and text.
        val tv = FakeTv.googleTv().apply { sessionSupported = true }
        val remote = Remote(tv)
        remote.press(RemoteKey.UP)
        assertTrue(remote.type("it's 50% ok"))
        // Text containing "ü" is refused and nothing is sent, so only one text reaches the TV and
        // the session carries two commands.
        assertFalse(remote.type("ü"))
        assertEquals(listOf("KEYCODE_DPAD_UP"), tv.keys)
        assertEquals(listOf("it's 50% ok"), tv.typed)
        assertEquals(2, tv.sessionCommands.size)

        tv.dropOnPrefix = "input keyevent"
        // The drop surfaces once as TvConnectionLost; FakeTv then clears dropOnPrefix, and the
        // next press reopens the session and succeeds.
        assertThrows(TvConnectionLost::class.java) { runBlocking { remote.press(RemoteKey.BACK) } }
        remote.press(RemoteKey.BACK)
        assertEquals(listOf("KEYCODE_DPAD_UP", "KEYCODE_BACK"), tv.keys)
        assertNull(tv.dropOnPrefix)
    }
}
