package dev.solmedor.app

import dev.solmedor.core.ops.LookFiles

import kotlinx.coroutines.CoroutineScope

/** Loads [LookFiles] once from [make]; any failure yields null instead of propagating. */
internal suspend fun CoroutineScope.loadLookFiles(make: suspend () -> LookFiles): LookFiles? =
    runCatching { make() }.getOrNull()
