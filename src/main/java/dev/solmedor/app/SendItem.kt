package dev.solmedor.app

/** One app on the send list and how far along it is. */
data class SendItem(
    val id: Int,
    val name: String,
    val size: Long,
    val sent: Long = 0,
    val status: SendStatus = SendStatus.WAITING,
    val savedAs: String? = null,
)
