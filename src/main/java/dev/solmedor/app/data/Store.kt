package dev.solmedor.app.data

import android.content.res.AssetManager
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.Backup
import dev.solmedor.core.ops.FileActionLog
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The app's single source of persistent state, all under one root directory.
 *
 * Layout:
 * - `keys/adbkey.pem` — the ADB identity
 * - `tvs/<serial>/tv.json` — the remembered device record
 * - `tvs/<serial>/backup-<ts>.json` — backups
 * - `tvs/<serial>/actions.jsonl` — the action log
 * - `tvs/<serial>/pinned.txt` — pinned packages
 */
class Store(private val root: File) {

    /**
     * Unknown keys are ignored so records carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /** The ADB identity key file. */
    val keyFile: File = File(root, "keys/adbkey.pem")

    /** Directory for captured logs. */
    val logsDir: File = File(root, "logs")

    /** Cached update-check state. */
    val updateFile: File = File(root, "update.json")

    /** First-run flag: present once onboarding was marked done. */
    val onboardedFile: File = File(root, "onboarded")

    /** Rate-the-app prompt state. */
    val ratingFile: File = File(root, "rating.json")
    /**
     * Only the file's presence counts; its content is never read.
     */
    fun onboarded(): Boolean = onboardedFile.exists()
    fun markOnboarded() {
        // Failures are swallowed, so onboarding just shows again next run.
        runCatching {
            onboardedFile.parentFile?.mkdirs()
            onboardedFile.writeText("1")
        }
    }

    private fun tvDir(serial: String): File {
        val safe = serial.replace(Regex("[^A-Za-z0-9._-]"), "_").take(64).ifEmpty { "unknown" }
        return File(root, "tvs/$safe")
    }

    /** Directory for downloaded app icons (flat, keyed by package). */
    val iconsDir: File
        get() = File(root, "icons").apply { mkdirs() }

    /** The cache file for one package's icon. */
    fun iconFile(pkg: String): File =
        File(iconsDir, pkg.replace(Regex("[^A-Za-z0-9._]"), "_") + ".png")

    /** Icon path if already downloaded, else null. */
    fun cachedIcon(pkg: String): String? = iconFile(pkg).takeIf { it.length() > 0 }?.path

    fun actionLog(serial: String): ActionLog =
        FileActionLog(File(tvDir(serial), "actions.jsonl"))

    // ── Backups ────────────────────────────────────────────────────────────

    fun saveBackup(backup: Backup): File {
        val file = File(tvDir(backup.serial), "backup-${backup.takenAt}.json")
        file.parentFile?.mkdirs()
        // Write to a temp file first, then move it into place.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(backup.toJson())
        // A partially written backup never carries the ".json" name that latestBackup lists.
        tmp.renameTo(file)
        return file
    }

    /** Most recent backup for this TV, if any. */
    fun latestBackup(serial: String): Backup? =
        tvDir(serial).listFiles { f -> f.name.startsWith("backup-") && f.name.endsWith(".json") }
            ?.maxByOrNull { it.name }
            ?.let { runCatching { Backup.fromJson(it.readText()) }.getOrNull() }

    // ── Pinned-apps persistence ────────────────────────────────────────────

    /** Pinned packages for this TV, or null if never saved. */
    fun pinnedApps(serial: String): List<String>? {
        val f = File(tvDir(serial), "pinned.txt")
        // A missing file means never saved (null); an existing empty file means saved with no pins
        // (empty list).
        return if (f.exists()) f.readLines().map { it.trim() }.filter { it.isNotEmpty() } else null
    }

    fun savePinned(serial: String, pkgs: List<String>) {
        val f = File(tvDir(serial), "pinned.txt")
        f.parentFile?.mkdirs()
        f.writeText(pkgs.joinToString("\n"))
    }

    // ── Remembered TVs ─────────────────────────────────────────────────────

    fun remember(tv: KnownTv) {
        val f = File(tvDir(tv.serial), "tv.json")
        f.parentFile?.mkdirs()
        f.writeText(json.encodeToString(KnownTv.serializer(), tv))
    }

    fun knownTvs(): List<KnownTv> {
        val tvs = File(root, "tvs")
        return tvs.listFiles()
            ?.mapNotNull { dir ->
                val f = File(dir, "tv.json")
                // Folders without a readable tv.json are skipped. The most recently seen TV comes
                // first, and a missing "tvs" folder gives an empty list.
                if (!f.exists()) null
                else runCatching { json.decodeFromString(KnownTv.serializer(), f.readText()) }.getOrNull()
            }
            ?.sortedByDescending { it.lastSeen }
            ?: emptyList()
    }

    companion object {
        /** Load the bundled lists from the APK's assets. */
        fun loadLists(assets: AssetManager): ListCatalog {
            // Each ".txt" asset is keyed by its name without the suffix. A missing "lists" folder
            // yields an empty catalog.
            val names = assets.list("lists")?.filter { it.endsWith(".txt") }.orEmpty()
            return ListCatalog(names.associate { name ->
                name.removeSuffix(".txt") to assets.open("lists/$name")
                    .bufferedReader().use { it.readText() }
            })
        }
    }
}
