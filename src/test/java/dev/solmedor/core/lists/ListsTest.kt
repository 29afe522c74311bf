/*
 * Checks that the bundled list texts parse into a catalog, that a fake TV's snapshot finds its own
 * list, and which packages that list then picks. The path is ListCatalog, then ModelMatcher
 * ranking the lists against the TV's info and installed packages, then Grouping turning the top
 * list into candidates, of which only the selected ones count. A last test pins the package-name
 * rule, which accepts only letters, digits, underscores and dots.
 */
package dev.solmedor.core.lists

import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.testing.FakeTv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ListsTest {
    /**
     * Keyed by file name without ".txt", from a relative path, so the test must run from the
     * module directory; if that folder is absent, listFiles() returns null and the !! throws.
     */
    private val catalog = ListCatalog(
        File("src/main/assets/lists").listFiles()!!.associate { it.name.removeSuffix(".txt") to it.readText() },
    )

    private fun picked(fake: FakeTv): Pair<String, List<String>> = runBlocking {
        val snap = TvReader.snapshot(fake)
        // Only the top-ranked match is used, and it must be exact, so a looser fallback match
        // fails the test rather than passing quietly.
        val top = ModelMatcher.match(snap.info, catalog.lists, installed = snap.installed).first()
        assertTrue(top.exact)
        // Candidates are offered only the enabled packages, installed minus disabled, along with
        // the TV's live-protected set.
        top.list.id to Grouping.candidates(top.list, snap.installed - snap.disabled, snap.liveProtected)
            .filter { it.selected }.map { it.pkg }
    }

    @Test
    fun eachFakeTvFindsItsListAndGetsPickedCandidates() {
        val (id, picked) = picked(FakeTv.googleTv())
        assertEquals("tcl-g05-google-tv", id)
        assertTrue(picked.containsAll(listOf("com.tcl.ttvs", "com.tcl.channelplus")))
        // Owner-choice, optional, kept and protected entries are not picked.
        listOf("com.google.android.katniss", "com.tcl.guard", "com.tcl.tv", "com.tcl.tvinput")
            .forEach { assertFalse(it, it in picked) }
        assertEquals("xiaomi-mibox4-oneday", picked(FakeTv.androidTv9()).first)
    }

    @Test
    fun listTextSplitsHeaderSectionsOptionalAndKeep() {
        // The map gives "b" before "a", yet the ids come back as "a", "b", so lists are ordered by
        // id; the empty text "b" still yields a list.
        val list = ListCatalog(mapOf("b" to "", "a" to """
            # Brand X
            # Android TV 11
            com.x.ads   # ads, sends data
            ## Your choice
            # Android would not be a package
            # com.x.opt : optional thing
            ## Keep
            com.x.home
        """.trimIndent())).lists
        assertEquals(listOf("a", "b"), list.map { it.id })
        // Leading "#" lines form the header, and the first of them is the name; a trailing "# ..."
        // on a package line is its reason; "## " opens a section; "# pkg : text" inside a section
        // becomes an optional entry tagged with that section; any other comment line adds nothing;
        // packages under "## Keep" go to the keep set.
        assertEquals(DebloatList("a", "Brand X", listOf("Brand X", "Android TV 11"),
            listOf(ListEntry("com.x.ads", "ads, sends data")), listOf(ListEntry("com.x.opt", "optional thing", "Your choice")),
            setOf("com.x.home")), list[0])
    }

    @Test
    fun packageNamesAreOnlyLettersDigitsUnderscoresAndDots() {
        listOf("com.tcl.tv", "android", "a_b.c9").forEach { assertTrue(it, PackageName.isValid(it)) }
        // Shell metacharacters, empty segments, a leading or trailing dot, a leading digit, a
        // space and a trailing newline are all rejected, while digits later on ("c9") are allowed.
        listOf("", "com.x;rm -rf /", "com..x", ".com", "com.x.", "9com", "com x", "com.x\n").forEach {
            assertFalse(it, PackageName.isValid(it))
        }
        assertThrows(IllegalArgumentException::class.java) { PackageName.require("a'b") }
    }
}
