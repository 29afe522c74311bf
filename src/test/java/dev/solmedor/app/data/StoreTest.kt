/*
 * Checks that Store keeps known TVs, pinned apps and backups on disk. Every read goes through a
 * new Store on the same folder, so only what was actually written can pass.
 */
package dev.solmedor.app.data

import dev.solmedor.core.ops.Backup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun keepsTvsPinsAndBackupsAcrossRuns() {
        val store = Store(tmp.root)
        store.remember(KnownTv("OLD1", "Old", "m1", "10.0.0.2", lastSeen = 100))
        store.remember(KnownTv("NEW/2", "New", "m2", "10.0.0.3", lastSeen = 200))
        assertEquals(listOf("NEW/2", "OLD1"), Store(tmp.root).knownTvs().map { it.serial })

        // A serial that was never saved reads as null, while a saved empty list reads back as an
        // empty list; the two stay distinct.
        assertNull(store.pinnedApps("OLD1"))
        store.savePinned("OLD1", emptyList())
        assertEquals(emptyList<String>(), Store(tmp.root).pinnedApps("OLD1"))
        store.savePinned("OLD1", listOf("a.b", "c.d"))
        assertEquals(listOf("a.b", "c.d"), Store(tmp.root).pinnedApps("OLD1"))

        // There are two backups for one serial: the one with the later takenAt, whose disabled
        // list is ["b"], is the one returned.
        store.saveBackup(Backup("OLD1", 1_700_000_000_000, listOf("a", "b"), emptyList()))
        store.saveBackup(Backup("OLD1", 1_700_000_100_000, listOf("a", "b"), listOf("b")))
        assertEquals(listOf("b"), Store(tmp.root).latestBackup("OLD1")?.disabled)
        assertNull(store.latestBackup("NEW/2"))
    }
}
