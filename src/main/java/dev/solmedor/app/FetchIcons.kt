package dev.solmedor.app

import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.ops.ApkFetcher
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Pull the launcher icons from the TV, one package at a time.
 *
 * Per package: a cached icon is used when present; otherwise the APK is pulled and handed to
 * [toIcon]. A package that yields no icon is only traced -- icons are best-effort.
 *
 * The APK pull runs under the shared [TV lock][WizardViewModel.tvLock].
 */
internal suspend fun WizardViewModel.loadIcons(pkgs: List<String>, toIcon: (String, ByteArray) -> String?) {
    // A repeated package that yields no icon would otherwise be pulled twice.
    for (pkg in pkgs.distinct()) {
        if (pkg in _ui.value.icons) continue

        // Reopen without re-pulling: use an icon decoded earlier.
        val cached = store.cachedIcon(pkg)
        if (cached != null) {
            _ui.update { it.copy(icons = it.icons + (pkg to cached)) }
            continue
        }
        // Without a shell the remaining packages are abandoned, and the final count is never
        // traced.
        val sh = shell ?: return
        // Only the pull holds the lock; label reading and decoding run outside it.
        val data = tvLock.withLock { ApkFetcher(sh).fetch(pkg) }
        if (data == null) { trace.line("icon $pkg: no small APK on the TV"); continue }

        // Fallback label read from the APK that was already pulled, only for packages the
        // AppLabels table does not cover; a failing or implausible label is ignored.
        if (!AppLabels.known(pkg)) {
            val viaApk = labelFromApk?.let { runCatching { it(pkg, data) }.getOrNull() }
            // A dot suggests a package name rather than a label.
            if (!viaApk.isNullOrBlank() && !viaApk.contains('.') && viaApk.length <= 40) {
                _ui.update { it.copy(labels = it.labels + (pkg to viaApk)) }
            }
        }

        // A decode that throws is traced rather than lost.
        val icon = runCatching { toIcon(pkg, data) }
            .onFailure { trace.line("icon $pkg: ${it::class.java.simpleName}") }
            .getOrNull()
        if (icon == null) trace.line("icon $pkg: no icon in the APK (${data.size} bytes)")
        else _ui.update { it.copy(icons = it.icons + (pkg to icon)) }
    }
    // Counts every icon shown, including cached ones.
    trace.line("icons: ${_ui.value.icons.size} read from the TV")
}
