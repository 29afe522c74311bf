/*
 * Renders the current wizard step from UiState and wires each screen's callbacks to
 * WizardViewModel, which may be null; every call on it is then skipped. App-wide overlays live in
 * remembered local state that TidyApp owns: the feedback sheet, the share card, the rating prompt,
 * and the problem dialog driven by s.problem. Screens reach the feedback, share, link and rating
 * actions through LocalAppActions, and all of those actions only set that local state or call
 * Host. shareStats turns the finished run into the numbers and app list that the share card shows.
 */
package dev.solmedor.app.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dev.solmedor.app.RestoreUi
import dev.solmedor.app.UiState
import dev.solmedor.app.WizardViewModel
import dev.solmedor.app.data.FeedbackKind
import dev.solmedor.app.data.RatingPolicy
import dev.solmedor.app.data.ShareStats
import dev.solmedor.app.ui.screens.AdBlockScreen
import dev.solmedor.app.ui.screens.AllAppsScreen
import dev.solmedor.app.ui.screens.AppsScreen
import dev.solmedor.app.ui.screens.CheckScreen
import dev.solmedor.app.ui.screens.ConnectScreen
import dev.solmedor.app.ui.screens.DoneScreen
import dev.solmedor.app.ui.screens.HubScreen
import dev.solmedor.app.ui.screens.RemoteScreen
import dev.solmedor.app.ui.screens.RescueScreen
import dev.solmedor.app.ui.screens.ReviewScreen
import dev.solmedor.app.ui.screens.SendFilesScreen
import dev.solmedor.app.ui.screens.SpaceScreen
import dev.solmedor.app.ui.screens.GetReadyScreen
import dev.solmedor.app.ui.screens.UnsupportedScreen
import dev.solmedor.app.ui.screens.WelcomeScreen
import dev.solmedor.app.ui.screens.HomeScreenStep
import dev.solmedor.app.ui.screens.TidyingScreen
import dev.solmedor.core.flow.Mode
import dev.solmedor.core.flow.Step
import dev.solmedor.core.flow.TvKind
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.ops.isOff
import dev.solmedor.core.ops.offByUs
import kotlinx.coroutines.delay

/** App root: renders the screen for the current step, animated, plus the app-wide dialogs. */
@Composable
fun TidyApp(s: UiState, vm: WizardViewModel, onShareLogs: () -> Unit, host: Host) {
    var feedback by remember { mutableStateOf<FeedbackRequest?>(null) } // non-null = the bottom sheet for that topic
    var card by remember { mutableStateOf<Pair<ShareStats, Bitmap>?>(null) } // shareable word-of-mouth card
    var showRating by remember { mutableStateOf(false) } // the in-app 1-5 rating prompt, over the just-finished screen
    // Rebuilt only when the pieces of the run the actions read change.
    val actions = remember(s.tidy, s.done, s.tv, s.labels) {
        // Each lambda writes TidyApp's local state, so invoking one from any screen opens the
        // matching overlay. shareCard builds the stats and renders the bitmap inside the call,
        // then stores both as a pair, which makes ShareCardDialog appear.
        AppActions(
            feedback = { feedback = it },
            shareCard = { val st = shareStats(s); card = st to host.renderCard(st) },
            openUrl = host.openUrl,
            rate = { showRating = true },
        )
    }
    // Only the animated step screens sit inside this provider. The dialogs composed below it are
    // outside it.
    CompositionLocalProvider(LocalAppActions provides actions) {
        // While the crossfade runs, the outgoing and incoming steps both render with the current
        // s, because only the step itself is passed per child.
        AnimatedContent(
            targetState = s.wizard.step,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "step",
        ) { step -> Screen(step, s, vm, onShareLogs) }
    }
    // In-app rating: only on the finished screen after a run that turned apps off, with no restore or problem showing;
    // RatingPolicy.shouldAsk decides whether now is a good time to ask.
    val goodMoment = s.wizard.step == Step.DONE && s.tidy.results.values.any { it.isOff() } &&
        s.done.restore is RestoreUi.Idle && s.problem == null
    // The effect restarts whenever goodMoment changes. If goodMoment turns false during the delay,
    // the running coroutine is cancelled and no prompt is shown.
    LaunchedEffect(goodMoment) {
        // Without a rating store from Host, the app never asks for a rating on its own.
        val store = host.rating ?: return@LaunchedEffect
        if (!goodMoment) return@LaunchedEffect
        delay(1200)
        // The overlay flags are read after the delay, so a sheet or card opened in that 1.2 s
        // makes anotherModalOpen true. The ask is recorded in the store before the prompt is
        // shown.
        if (RatingPolicy.shouldAsk(
                state = store.read(), nowMs = System.currentTimeMillis(),
                goodMoment = goodMoment,
                anotherModalOpen = feedback != null || card != null || showRating,
            )
        ) { store.recordAsk(); showRating = true }
    }
    // 4 stars and up go to the store review, lower ratings open the feedback sheet.
    if (showRating) RatingPrompt(
        onRate = { n ->
            showRating = false
            host.rating?.recordDone()
            if (n >= HAPPY_STARS) host.requestReview()
            else feedback = FeedbackRequest(FeedbackKind.BUG, "rating", prefill = "[$n/5 stars] ")
        },
        onLater = { showRating = false },
    )
    // Problem dialog: the user can dismiss it or report it, with the problem text prefilled.
    s.problem?.let { detail ->
        AlertDialog(
            onDismissRequest = vm::dismissProblem,
            confirmButton = { TextButton(onClick = vm::dismissProblem) { Text("OK") } },
            dismissButton = { TextButton(onClick = { vm.dismissProblem(); feedback = FeedbackRequest(FeedbackKind.BUG, "problem", prefill = "$detail\n\n") }) { Text("Send your logs") } },
            text = { Text(detail) },
        )
    }
    // Sharing leaves the card open. "Tell us" swaps the card for a praise feedback sheet, and
    // dismissing only clears the card.
    card?.let { (st, bitmap) ->
        ShareCardDialog(bitmap,
            onShare = { host.shareCard(st) }, onStar = host.openStar,
            onTellUs = { card = null; feedback = FeedbackRequest(FeedbackKind.PRAISE, "share-card") },
            onDismiss = { card = null })
    }
    // Any source can open this sheet: the rating prompt, the problem dialog, the share card, or a
    // screen via LocalAppActions. A newer request replaces the current one, and closing the sheet
    // sets feedback back to null.
    feedback?.let { FeedbackSheet(it, host.sendFeedback) { feedback = null } }
}

/** Screen for a step, with the TV's app icons provided to descendants. */
@Composable
fun Screen(step: Step, s: UiState, vm: WizardViewModel?, onShareLogs: () -> Unit) =
    CompositionLocalProvider(LocalTvIcons provides s.icons) { StepScreen(step, s, vm, onShareLogs) }

/** The share card's numbers from the finished run: apps turned off, TV name, space freed, new home screen,
 *  and the turned-off apps with their labels. */
fun shareStats(s: UiState): ShareStats {
    // On a duplicate key the right-hand map wins, so s.labels overrides the label taken from the
    // tidy order. For example, if the order has pkg "x" labelled "Old" and s.labels has "x" →
    // "New", the result is "New".
    val labels = s.tidy.order.associate { it.pkg to it.label } + s.labels
    val off = s.tidy.results.filterValues { it.isOff() }
    // A package with no label in either map falls back to AppLabels.label.
    val offSample = off.keys.map { it to (labels[it] ?: AppLabels.label(it)) }
    // Apps with a real device icon first, then those with a known brand mark, then the rest.
    val offApps = offSample.sortedWith(compareBy { (pkg, _) ->
        when {
            // sortedWith is stable, so apps within the same rank keep the order of the results
            // map. For example, keys [a (no icon), b (device icon), c (brand mark)] sort to [b, c,
            // a].
            s.icons.containsKey(pkg) -> 0                 // real device icon
            AppLabels.iconSlug(pkg) != null -> 1 // known brand mark
            else -> 2                                     // no known icon
        }
    })
    // The count covers every turned-off app, and offApps has the same size because it is only
    // reordered.
    val count = off.size
    // The TV's model unless it is blank or a demo device; otherwise its title.
    val tv = s.tv?.model?.takeUnless { it.isBlank() || it.contains("demo", ignoreCase = true) } ?: s.tv?.title
    return ShareStats(count, tv, s.done.freedMb, s.done.newHome, offApps)
}

/** The per-step dispatch: picks the screen for [step] and wires its callbacks to [vm]. */
@Composable
private fun StepScreen(step: Step, s: UiState, vm: WizardViewModel?, onShareLogs: () -> Unit) {
    // The when covers every Step. With a null vm the screen still renders, but its callbacks do
    // nothing.
    when (step) {
        Step.WELCOME -> WelcomeScreen(
            { k -> vm?.choose(k) }, { vm?.restoreTapped() },
            update = s.update, onDismissUpdate = { vm?.dismissUpdate() },
            savedTvs = s.savedTvs, onSavedTv = { vm?.connectSaved(it) }, onSavedForget = { vm?.startRescue(it) },
            online = s.online, onPickTv = { vm?.connectNew() },
        )
        Step.CHECK -> CheckScreen(s.check, s.tv?.title, s.labels, onRetidy = { vm?.retidy() }, onRebootTest = { vm?.rebootTest() }, onRecheck = { vm?.recheck() }, onBack = { vm?.toHub() }, onTurnOnRemoteHelper = { vm?.turnOnRemoteHelper(it) })
        // "Try again" restarts the rescue only when the rescue state still holds a TV. Both stop
        // and done call stopRescue.
        Step.RESCUE -> RescueScreen(s.rescue, onStop = { vm?.stopRescue() }, onTryAgain = { s.rescue.tv?.let { vm?.startRescue(it) } }, onDone = { vm?.stopRescue() })
        // appsOff counts the done records that offByUs returns, leaving out any package Launchers
        // treats as a home app.
        Step.HUB -> HubScreen(
            tv = s.tv, appsOff = s.done.records.offByUs().count { !Launchers.isHomeApp(it) }, fireTv = s.wizard.kind == TvKind.FIRE_TV,
            onTidy = { vm?.openTidy() }, onRemote = { vm?.openRemote() }, onFiles = { vm?.openFiles() }, onHomeScreen = { vm?.openHomeScreen() },
            onRestore = { vm?.openRestore() }, onBack = { vm?.back() }, onCheck = { vm?.openCheck() }, onSpace = { vm?.openSpace() }, onAds = { vm?.openAds() }, onApps = { vm?.openApps() },
        )
        Step.REMOTE -> RemoteScreen(
            remote = s.remote, tvName = s.tv?.title,
            onPress = { vm?.press(it) }, onType = { vm?.type(it) }, onLaunchPackage = { vm?.launchApp(it) },
            onDismissMessage = { vm?.dismissRemoteMessage() }, home = { vm?.toHub() },
            onTogglePin = { vm?.togglePin(it) }, onMovePin = { pkg, to -> vm?.movePin(pkg, to) },
        )
        Step.SEND_FILES -> SendFilesScreen(s.files, s.tv?.title, onPicked = { vm?.sendFiles(it) }, onCancel = { vm?.cancelFile(it) }, onRetry = { vm?.retryFile(it) }, onBack = { vm?.toHub() })
        // Leaving this screen goes back a step rather than to the hub.
        Step.UNSUPPORTED -> UnsupportedScreen(home = { vm?.back() })
        Step.GET_READY -> GetReadyScreen(s.wizard.kind, s.wizard.mode) { vm?.ready() }
        Step.CONNECT -> ConnectScreen(s.connect, { vm?.connect(it) }, onShareLogs)
        // A non-null s.review.all switches to the full app list. Both screens share the same
        // toggle, uninstall and start callbacks.
        Step.REVIEW -> if (s.review.all != null) AllAppsScreen(s.review, s.labels, onToggle = { vm?.toggleApp(it) }, onUninstall = { vm?.setUninstall(it) }, onStart = { vm?.startTidy() }, onClose = { vm?.closeAllApps() }, onConfirmPermanent = { vm?.confirmPermanent() }, onCancelPermanent = { vm?.cancelPermanent() }) else ReviewScreen(s.review, onToggleApp = { vm?.toggleApp(it) }, onToggleGroup = { g, on -> vm?.toggleGroup(g, on) }, onStart = { vm?.startTidy() }, onRetryBackup = { vm?.retryBackup() }, onDone = { vm?.toDone() }, onShowMore = { vm?.showMoreApps() }, onAllApps = { vm?.openAllApps() }, onUninstall = { vm?.setUninstall(it) })
        // Turning an app off and uninstalling it both go through changeApp; the flag is false for
        // turning off and true for uninstall.
        Step.APPS -> AppsScreen(
            s.apps, s.labels, s.tv?.title,
            onOpen = { vm?.openApp(it) }, onClose = { vm?.closeApp() },
            onTurnOff = { vm?.changeApp(it, false) }, onUninstall = { vm?.changeApp(it, true) },
            onBack = { vm?.toHub() },
        )
        Step.ADS -> AdBlockScreen(
            s.ads, s.tv?.title,
            onBlock = { provider, value -> vm?.blockAds(provider, value) }, onUnblock = { vm?.unblockAds() }, onCancelReplace = { vm?.cancelReplaceDns() },
            onBack = { vm?.toHub() },
        )
        Step.SPACE -> SpaceScreen(
            s.space, s.tv?.title, s.labels,
            onClear = { vm?.clearCaches() },
            onBack = { vm?.toHub() },
        )
        Step.TIDYING -> TidyingScreen(s.tidy, { vm?.toDone(); vm?.restoreEverything() }, { vm?.toDone() }, onShareLogs)
        Step.HOME_SCREEN -> HomeScreenStep(s.home, s.tidy.disabledCount, onToggle = { vm?.toggleDock(it) }, onChoose = { vm?.chooseHome(it) }, onInstall = { vm?.installHome() }, onSkip = { vm?.skipHome() },
            onAction = { a, k -> vm?.homeAction(a, k) }, onContinue = { vm?.homeContinue() }, onShareLogs = onShareLogs, onCancelPlayStore = { vm?.cancelPlayStore() }, onOpenLook = { vm?.openLook() }, onCloseLook = { vm?.closeLook() }, onApplyLook = { vm?.applyLook(it) }, onApplyPhoto = { vm?.applyPhoto(it) })
        // isRestore is true only when the wizard mode is RESTORE, and the help action reuses
        // onShareLogs.
        Step.DONE -> DoneScreen(s.tv, s.done, s.tidy.disabledCount, isRestore = s.wizard.mode == Mode.RESTORE, labels = s.labels, onRestoreEverything = { vm?.restoreEverything() }, onTurnDebugOff = { vm?.checkDebuggingOff() }, onHelp = onShareLogs, onStartOver = { vm?.startOver() }, onTurnOn = { vm?.turnOn(it) }, onHome = { vm?.toHub() })
    }
}
