package dev.solmedor.app

import dev.solmedor.core.ops.Remote

/** Types into the focused field on the TV and says whether it landed. */
private suspend fun typeText(remote: Remote, text: String) = remote.type(text)
