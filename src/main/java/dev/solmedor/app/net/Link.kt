package dev.solmedor.app.net

import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.ops.TvShell

/** How a connect or pair ended: the [shell] when CONNECTED, and a [message] the screen may show. */
data class Link(val attempt: Attempt, val shell: TvShell? = null, val message: String? = null)
