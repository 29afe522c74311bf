package dev.solmedor.app

import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.net.Backend

/** One saved TV's probe: its host if the port is open, or null (closed, or any backend throw — swallowed
 *  so a single failing probe can't abort the whole scan). */
internal suspend fun probeTv(tv: KnownTv, backend: Backend): String? =
    runCatching { backend.portOpen(tv.host) }.getOrDefault(false).takeIf { it }?.let { tv.host }
