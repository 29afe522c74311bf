/*
 * Orders RemoteApp entries by lowercased label: "apps" precedes "Browser", and "TV" ties with
 * "tv".
 */
package dev.solmedor.app

/** Sort case-insensitively by label. */
private class ByLowercaseLabel : Comparator<RemoteApp> {
    override fun compare(a: RemoteApp, b: RemoteApp) =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
