package dev.solmedor.app

/** Files to TV: the files to send and the free space left on the TV. */
data class FilesState(
    val items: List<SendItem> = emptyList(),
    val freeBytes: Long? = null,
) {
    /** True while something is sending or waiting. */
    val busy: Boolean
        get() = items.any { it.status == SendStatus.SENDING || it.status == SendStatus.WAITING }
}
