package dev.solmedor.app

import dev.solmedor.core.lists.Candidate

/** Everything the review screen shows. */
data class ReviewState(
    val backup: BackupStatus = BackupStatus.Running,
    val listTitle: String? = null,
    val exact: Boolean = false,
    val candidates: List<Candidate> = emptyList(),
    val selected: Set<String> = emptySet(),
    val kept: List<String> = emptyList(),
    val noList: Boolean = false,
    val moreAvailable: List<Candidate> = emptyList(),
    val extra: List<Candidate> = emptyList(),
    val all: AllAppsState? = null,
    val uninstall: Boolean = false,
    val confirmPermanent: List<String> = emptyList(),
    val yourTv: String? = null,
) {
    /** A list was found but gave fewer than [FEW] candidates, nothing extra is loaded, and more are available. */
    val fewFound: Boolean get() = !noList && candidates.size < FEW && extra.isEmpty() && moreAvailable.isNotEmpty()

    companion object {
        // fewFound is true only below this count: 4 candidates with nothing in extra and some
        // moreAvailable count as few, while 5 candidates never do.
        const val FEW = 5
    }
}
