package dev.solmedor.app.data

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Core of the "there's a newer version" hint.
 *
 * [parse] reads the fields we need off the GitHub "latest release" JSON, and [isNewer]
 * compares the version to the versionName we ship. [UpdateCheck] polls at most once a
 * day, stays silent when the fetch fails, and persists a dismissal so a dismissed
 * version is not offered again.
 *
 * The network call is an injectable `fetch`; [url] is the release feed it reads.
 */
class UpdateCheck(
    private val file: File,
    private val current: String,
    private val fetch: (url: String) -> String?,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val url: String = LATEST_URL,
) {
    /**
     * The offer to surface now, or null (already current / dismissed / nothing known).
     * Only re-polls when the cache is older than a day — otherwise it re-offers what it
     * remembered.
     */
    fun check(): UpdateInfo? {
        var state = read()
        // A missing or unreadable cache counts as never checked.
        if (state == null || now() - state.checkedAt >= DAY_MS) {
            val fresh = runCatching { fetch(url) }.getOrNull()
                ?: return offer(state) // offline / failed → shrug, never break the launch
            // A failed fetch or parse leaves checkedAt unchanged, so the next call polls again.
            val info = parse(fresh) ?: return offer(state)
            // Carries the previous dismissal across the refresh so a dismissed version stays
            // hidden.
            state = State(checkedAt = now(), latest = info, dismissed = state?.dismissed)
            write(state)
        }
        return offer(state)
    }

    /** Never re-offer [version]. */
    fun dismiss(version: String) {
        val s = read()
        // With no cache, checkedAt stays 0, so the next check still polls.
        write((s ?: State()).copy(dismissed = version))
    }

    private fun offer(s: State?): UpdateInfo? {
        val latest = s?.latest ?: return null
        if (!isNewer(latest.version, current)) return null
        // Only the exact dismissed version is suppressed; a later release is offered again.
        if (latest.version == s.dismissed) return null
        return latest
    }

    private fun read(): State? = runCatching {
        json.decodeFromString<State>(file.readText())
    }.getOrNull()

    // Any write failure is swallowed; the next read then sees the old or missing cache.
    private fun write(s: State) = runCatching {
        file.parentFile?.mkdirs()
        // Write to a temp file, then rename it over the cache.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(s))
        tmp.renameTo(file)
    }

    @Serializable
    private data class State(
        val checkedAt: Long = 0,
        val latest: UpdateInfo? = null,
        val dismissed: String? = null,
    )

    companion object {
        private const val DAY_MS = 24L * 60 * 60 * 1000
        const val LATEST_URL = "https://api.github.com/repos/solmedor-dev/solmedor/releases/latest"

        // Installer package of a Play Store install; such builds are updated by Google Play.
        const val PLAY_STORE = "com.android.vending"
        const val SITE_URL = "https://play.google.com/store/apps/details?id=com.appfactory.solmedor"

        // Tolerant of unknown fields (the Releases API returns many we never read).
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Is a GitHub APK update worth offering to [installer]? A Play Store install
         * ([installer] is [PLAY_STORE]) updates itself, so it stays silent; any other
         * installer, including null, still needs the poll.
         */
        fun needed(installer: String?): Boolean = installer != PLAY_STORE

        /**
         * Pull just the fields we trust out of the "latest release" object. Null on
         * anything malformed, a draft or pre-release, or a tag that isn't a plain
         * version — so the UI can always render [UpdateInfo] without guarding.
         */
        fun parse(body: String): UpdateInfo? = runCatching {
            val obj = Json.parseToJsonElement(body).jsonObject
            if (obj["draft"]?.jsonPrimitive?.booleanOrNull == true) return null
            if (obj["prerelease"]?.jsonPrimitive?.booleanOrNull == true) return null
            val tag = obj["tag_name"]?.jsonPrimitive?.contentOrNull ?: return null
            // Only one leading "v" or "V" is removed: "v2.8.1" → "2.8.1".
            val version = tag.trim().removePrefix("v").removePrefix("V")
            if (parts(version) == null) return null // not a comparable x.y[.z]
            // Without html_url, the Play Store page is used as the link.
            val url = obj["html_url"]?.jsonPrimitive?.contentOrNull ?: SITE_URL
            UpdateInfo(version = version, url = url)
        }.getOrNull()

        /**
         * Is [candidate] strictly greater than [current]? Numeric component compare, so
         * 2.7.10 > 2.7.9 (a string compare would get that backwards). Anything
         * unparseable on the candidate side refuses to offer (false) — a bad tag must
         * never nag; a current we can't read is treated as older.
         */
        fun isNewer(candidate: String, current: String): Boolean {
            val c = parts(candidate) ?: return false
            // Strip a prerelease/build suffix ("2.7.0-rc1" → 2.7.0) before comparing.
            val cur = parts(current.substringBefore('-').removePrefix("v")) ?: return true
            // The first differing component decides, so 2.7.10 vs 2.7.9 compares 10 > 9; all three
            // equal means not newer.
            for (i in 0 until 3) if (c[i] != cur[i]) return c[i] > cur[i]
            return false
        }

        /** x, x.y, x.y.z → three components (missing → 0); anything else → null. */
        private fun parts(v: String): List<Int>? {
            // Any non-numeric piece, including an empty one from "" or "2..1", makes the whole
            // version null.
            val nums = v.split('.').map { it.toIntOrNull() ?: return null }
            if (nums.isEmpty() || nums.size > 3) return null
            // Pads to three components, e.g. "2.7" → [2, 7, 0].
            return nums + List(3 - nums.size) { 0 }
        }
    }
}
