/*
 * Drives the home-screen and look steps of the setup wizard, holding all screen state in one
 * `MutableStateFlow` that every method changes through `update` with copied values. `enterHome`
 * builds a home-app offer from the stored `TvSnapshot`, and the dock and app choices then feed
 * `installHome`, which remembers them for later calls. The look screen keeps the home state it
 * replaced, so closing it can return there. Every look goes through `putLook`: it builds the files
 * on `imageWork`, sends them through the shell, and brackets the work with `Busy(true)` and
 * `Busy(false)` events.
 */
package dev.solmedor.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.Trace
import dev.solmedor.app.data.WallpaperImage
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.Group
import dev.solmedor.core.lists.Grouping
import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.ListEntry
import dev.solmedor.core.ops.LookFiles
import dev.solmedor.core.ops.TvSnapshot
import dev.solmedor.core.ops.isOff
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class WizardViewModel(
    private val trace: Trace,
    private val launcherApk: (HomeApp) -> ByteArray?,
    private val looks: (String) -> LookFiles?,
    private val photoWallpaper: (PickedFile) -> WallpaperImage?,
    private val imageWork: CoroutineDispatcher,
) : ViewModel() {

    private val _ui = MutableStateFlow(uiInitial())

    /**
     * `enterHome` does nothing while this is null, so it must be set before the home step opens.
     */
    internal var snapshot: TvSnapshot? = null

    /** The last photo turned into a wallpaper, kept for the plain-words message. */
    private var lastPhoto: WallpaperImage? = null

    /**
     * Kept between calls so `installHome` can run again when no offer is showing; `lastDock` stays
     * null until an offer has been installed.
     */
    private var lastApp: HomeApp = HomeApp.SIMPLE
    private var lastDock: List<String>? = null

    private fun enterHome() {
        val snapshot = this.snapshot ?: return
        // Enabled apps whose package alone puts them in `STREAMING`; the label fields of the
        // `ListEntry` are left empty.
        val streaming = (snapshot.installed - snapshot.disabled)
            .filter { Grouping.groupOf(ListEntry(it, "", "")) == Group.STREAMING }
        // Apps the tidy step already turned off stay off the dock.
        val unsettled = streaming.filterNot { pkg ->
            pkg in _ui.value.tidy.results.filterValues { isOff(it) }.keys
        }
        val dock = unsettled.map { DockApp(it, AppLabels.label(it)) }.sortedBy { it.label }
        // Home apps this TV's SDK can run that come from the Play Store or ship with this build.
        val available = HomeApp.entries.filter {
            // An app whose `minSdk` is above the TV's SDK is dropped even when it comes from the
            // Play Store.
            snapshot.info.sdk >= it.minSdk && (it.fromPlayStore || launcherApk(it) != null)
        }
        // The first eight apps by label start out chosen, and `SIMPLE` is the starting app.
        _ui.update {
            it.copy(
                home = HomeState.Offer(
                    dock,
                    dock.take(8).map(DockApp::pkg),
                    HomeApp.SIMPLE,
                    available,
                    untested = !homeTested(),
                ),
            )
        }
        // Icons are fetched for every dock app, not only the chosen ones.
        fetchIcons(dock.map(DockApp::pkg))

        // Marks the offer when the styled home app is already the TV's home screen.
        viewModelScope.launch {
            val home = withShell { shell -> shell.currentHome() }
            // Keeps only the package part of a `package/activity` name; a null result leaves the
            // offer unmarked.
            if (home?.substringBefore('/') == HomeApp.STYLED.pkg) {
                _ui.update { state ->
                    val offer = state.home as? HomeState.Offer ?: return@update state
                    state.copy(home = offer.copy(styledHome = true))
                }
            }
        }
    }

    fun openLook() {
        _ui.update {
            // `back` keeps the screen being left, so `closeLook` can return to it.
            it.copy(home = HomeState.Look(LookState(), back = it.home))
        }
    }

    /** Leaves the look screen, unless a look is still being applied. */
    fun closeLook() {
        val look = _ui.value.home as? HomeState.Look ?: return
        if (look.look.applying != null) return
        // With nothing to go back to, the offer is rebuilt from the snapshot.
        if (look.back != null) _ui.update { it.copy(home = look.back) } else enterHome()
    }

    /** Puts one of the built-in looks on the TV; CLASSIC sends the default settings. */
    fun applyLook(id: LookId) {
        // `CLASSIC` never calls `looks`; it sends an empty settings object.
        val files = if (id == LookId.CLASSIC) LookFiles(
            kind = "default",
            settings = "{}",
        ) else looks(id.id)
        if (files == null) {
            // This build has no files for the look.
            setLook { it.copy(restore = RestoreUi.Finished("That look isn't in this copy of SolmeDor.", false)) }
            return
        }
        putLook(id.id, id.title + " is on your TV.") { files }
    }

    /** A picked photo becomes the wallpaper. */
    fun applyPhoto(file: PickedFile) = putLook("photo", null) {
        val picked = photoWallpaper(file) ?: return@putLook null
        lastPhoto = picked
        LookFiles(
            kind = "photo",
            settings = "{\"wallpaper\": true, \"background_color\": \"#000000\", \"dock_glass\": true}",
            wallpaper = picked.jpeg,
        )
    }

    /**
     * Sends the look that [make] builds to the TV, unless one is already being applied.
     * The files are built on [imageWork].
     */
    private fun putLook(id: String, done: String?, make: suspend () -> LookFiles?) {
        // One look at a time; a second call while `applying` is set is ignored. `setLook` only
        // acts while the look screen is open.
        if ((_ui.value.home as? HomeState.Look)?.look?.applying != null) return
        setLook { it.copy(applying = id, restore = null) }
        wizard(WizardEvent.Busy(true))
        viewModelScope.launch {
            val files1 = withContext(imageWork) { make() }
            // Only an exact `true` from the shell counts; null or false means the TV did not take
            // the look.
            val sent = files1 != null && withShell { io -> io.applyLook(files1) } == true
            trace.line("look $id: ok=$sent")
            val restore = when {
                files1 == null -> RestoreUi.Finished("That photo couldn't be opened. Try another one.", false)
                !sent -> RestoreUi.Finished(
                    "The TV didn't take the new look. Check it's on, then try again.",
                    false,
                )
                else -> RestoreUi.Finished(done ?: photoMessage(lastPhoto), true)
            }
            // `current` changes only when the look was sent.
            setLook { state ->
                state.copy(
                    applying = null,
                    current = if (sent) id else state.current,
                    restore = restore,
                )
            }
            wizard(WizardEvent.Busy(false))
        }
    }

    private fun photoMessage(img: WallpaperImage?): String {
        if (img == null) return "Your photo is on your TV."
        // When `originalBytes` is zero or below, the "from" part is left out.
        val from = if (img.originalBytes > 0) ", from ${byteSize(img.originalBytes)}" else ""
        return "Your photo is on your TV. " +
            "Sent at ${img.width}×${img.height}, ${byteSize(img.jpeg.size.toLong())}$from."
    }

    /**
     * Examples: 1,572,864 bytes gives "1.5 MB", and 1,500 bytes gives (1500+1023)/1024 = 2 KB,
     * rounded up. The decimal sign follows the default locale.
     */
    private fun byteSize(bytes: Long): String =
        if (bytes >= 1024 * 1024)
            String.format("%.1f MB", bytes / (1024.0 * 1024))
        else "${(bytes + 1023) / 1024} KB"

    /** Changes the look state while the look screen is open. */
    private fun setLook(transform: (LookState) -> LookState) = _ui.update {
        val look = it.home as? HomeState.Look ?: return@update it
        it.copy(home = look.copy(look = transform(look.look)))
    }

    /** Picks one of the offered home apps. */
    fun chooseHome(app: HomeApp) = _ui.update {
        val offer = it.home as? HomeState.Offer ?: return@update it
        // An app that is not in `available` leaves the state unchanged.
        if (app in offer.available) it.copy(home = offer.copy(app = app)) else it
    }

    fun toggleDock(pkg: String) = _ui.update {
        val offer = it.home as? HomeState.Offer ?: return@update it
        // Toggles the package: a chosen one is removed, and any other is added at the end of the
        // list.
        val chosen = when (pkg) {
            in offer.chosen -> offer.chosen - pkg
            else -> offer.chosen + pkg
        }
        it.copy(home = offer.copy(chosen = chosen))
    }

    fun skipHome() = wizard(WizardEvent.HomeScreenDone)

    /**
     * Installs the chosen home app with the chosen dock, or the last ones when no offer is
     * showing. Play Store apps go through the store.
     */
    fun installHome() {
        val offer = _ui.value.home as? HomeState.Offer
        // An offer marked untested blocks the install without any message.
        if (offer != null && offer.untested) return
        // A showing offer replaces the remembered choices; without one, the last choices are
        // reused, and the dock may still be null.
        lastDock = offer?.chosen ?: lastDock
        lastApp = offer?.app ?: lastApp
        val dock = lastDock
        if (lastApp.fromPlayStore) {
            installFromPlayStore(lastApp)
            return
        }
        // The dock is read into `dock` before `runHome` starts, so later changes to `lastDock` do
        // not reach this install.
        runHome { handover, apk, sdk ->
            handover.install(apk, sdk, dock)
        }
    }
}
