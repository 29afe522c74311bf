package dev.solmedor.app

import dev.solmedor.core.ops.LookFiles

/** Supplies the given launcher-look files. */
internal fun lookFilesProvider(files: LookFiles): suspend () -> LookFiles = {
    files
}
