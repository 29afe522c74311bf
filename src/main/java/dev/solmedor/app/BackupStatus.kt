package dev.solmedor.app

/** The backup taken before the review: tidying starts only once it is Saved. */
sealed interface BackupStatus {
    data object Running : BackupStatus
    data object Saved : BackupStatus
    data class Failed(val message: String) : BackupStatus
}
