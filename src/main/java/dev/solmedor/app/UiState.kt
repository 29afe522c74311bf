/*
 * Holds one immutable snapshot of the app's state, with a field for each section such as the
 * wizard, connection, chosen TV and the per-feature states; because it is a data class, changes
 * are made by copying with new field values.
 */
package dev.solmedor.app

import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.UpdateInfo
import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.Wizard

/**
 * The defaults describe a fresh start: connection scanning, home offering, no TV, no problem text,
 * no update, and empty label, icon, saved-TV and online collections.
 */
data class UiState(
    val wizard: Wizard = Wizard(),
    val connect: ConnectState = ConnectState.Scanning(),
    val tv: TvSummary? = null,
    val review: ReviewState = ReviewState(),
    val tidy: TidyState = TidyState(),
    val home: HomeState = HomeState.Offer(),
    val done: DoneState = DoneState(),
    val problem: String? = null,
    val labels: Map<String, String> = emptyMap(),
    val update: UpdateInfo? = null,
    val savedTvs: List<KnownTv> = emptyList(),
    val online: Set<String> = emptySet(),
    val remote: RemoteState = RemoteState(),
    val files: FilesState = FilesState(),
    val check: CheckState = CheckState(),
    val space: SpaceState = SpaceState(),
    val ads: AdsState = AdsState(),
    val apps: AppsState = AppsState(),
    val rescue: RescueState = RescueState(),
    val icons: Map<String, String> = emptyMap(),
)
