/*
 * Draws the Compose screens for the tidy run and for the home-screen step, built only from the
 * state objects and callbacks handed in. The only local state is a saveable checkbox flag on the
 * problem screen. TidyingScreen picks a progress view or a stop view from whether a stop reason is
 * set, then lists every package in the run order with a status from the results map.
 * HomeScreenStep branches on the HomeState subtype and sends user choices back through its
 * callbacks. Small lookup functions turn each HomeApp into the title, tag, benefit line, blurb,
 * preview image and tip used on these screens.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import dev.solmedor.app.HomeAction
import dev.solmedor.app.HomeState
import dev.solmedor.app.LookId
import dev.solmedor.app.PickedFile
import dev.solmedor.app.R
import dev.solmedor.app.TidyState
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.CardBox
import dev.solmedor.app.ui.Check
import dev.solmedor.app.ui.ChoiceCard
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.InfoChip
import dev.solmedor.app.ui.MoreInfo
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.ProgressBar
import dev.solmedor.app.ui.ReportProblemLink
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.ops.PkgResult

// ── Tidying up: live progress, what was done, a safe stop ────────────────────

@Composable
fun TidyingScreen(
    s: TidyState,
    onRestore: () -> Unit,
    onContinue: () -> Unit,
    onShareLogs: () -> Unit,
) {
    // A non-null stopReason means the run halted itself. This one flag picks the bottom buttons,
    // the header and whether unfinished rows may still show a spinner.
    val safety = s.stopReason != null
    // During a normal run the bottom slot gets null, so the tidy screen offers no buttons until a
    // stop happens.
    ScreenFrame(
        bottom =
            if (safety) {
                {
                    // After a stop, undoing everything is the first and most prominent choice; the
                    // actual restore is left to onRestore.
                    BigButton(
                        "Restore everything",
                        onClick = onRestore,
                        color = Tidy.green,
                        leading = { Icon(Icons.Rounded.Refresh, contentDescription = null) },
                    )
                    // The second choice keeps the packages already changed and moves on through
                    // onContinue.
                    TextLink("Keep what was done and continue", onContinue)
                    Row(
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Sharing logs and the problem report link sit side by side; the report
                        // link is passed the tag "tidy".
                        TextLink("Share logs", onShareLogs)
                        ReportProblemLink("tidy")
                    }
                }
            } else {
                null
            },
    ) {
        if (safety) {
            HeroMascot(worried = true)
            Title("SolmeDor stopped to be safe")
            // The !! depends on safety, computed above from the same property, so it runs only
            // when stopReason was non-null.
            Note(s.stopReason!!)
            // The count comes from disabledCount in the state and is not worked out from the
            // results map here.
            Body(
                "Your TV is fine. ${s.disabledCount} apps were turned off before it stopped; " +
                    "Restore everything turns them back on.",
            )
        } else {
            // The saving flag only changes the bubble text; the spinner is the same in both cases.
            Bubble(if (s.saving) "Saving, keep the TV on" else "Tidying up…") {
                Spinner(size = 18.dp, color = Tidy.ink)
            }
            // Progress is results over packages: 3 results out of 12 packages in order gives 0.25.
            // An empty order shows 0 rather than dividing by zero.
            ProgressBar(if (s.order.isEmpty()) 0f else s.results.size.toFloat() / s.order.size, Tidy.green)
            // The reconnect note appears only in the running view and only while the state says
            // reconnecting.
            if (s.reconnecting) {
                Note(
                    "Wi-Fi dropped. Reconnecting and carrying on where it left off…",
                    color = Tidy.blueSoft,
                    textColor = Tidy.ink,
                )
            }
        }

        // The package list is drawn under both headers, so after a stop the user still sees which
        // apps were reached.
        Outline {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows follow the run order, and each row looks up its own result by package name.
                for (c in s.order) {
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(c.pkg, c.label, 34.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            c.label,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            color = Tidy.ink,
                        )
                        // Running is true only while there is no stop and the run is not finished.
                        // So a package with no result spins during a live run and reads "not
                        // touched" once the run has stopped or finished.
                        Status(s.results[c.pkg], !safety && !s.finished)
                    }
                }
            }
        }
    }
}

/**
 * Turns one package's outcome into a small trailing mark or label; a null result means the package
 * has no outcome yet.
 */
@Composable
private fun Status(
    result: PkgResult?,
    running: Boolean,
) {
    // Disabled is the only outcome shown as a check mark; every other outcome is a short text. For
    // Removed, the wording depends on the yours flag: true gives "uninstalled", false gives
    // "uninstalled for this TV".
    when (result) {
        is PkgResult.Disabled -> Check(Tidy.green, 26.dp)

        is PkgResult.Removed ->
            Small(
                if (result.yours) "uninstalled" else "uninstalled for this TV",
                Tidy.greenInk,
            )

        is PkgResult.AlreadyOff -> Small("already off")

        is PkgResult.NotInstalled -> Small("not on this TV")

        is PkgResult.Skipped -> Small("kept on")

        is PkgResult.Failed -> Small("didn't turn off", Tidy.red)

        // Not reached yet: a spinner while the run goes on, otherwise untouched.
        null ->
            if (running) {
                Spinner(size = 20.dp, color = Tidy.line)
            } else {
                Small("not touched")
            }
    }
}

/**
 * Status labels share one text style; the colour falls back to the muted tint unless a caller
 * passes another.
 */
@Composable
private fun Small(
    text: String,
    color: Color = Tidy.muted,
) {
    Text(text, color = color, style = MaterialTheme.typography.labelMedium)
}

/** The launcher step. */
@Composable
fun HomeScreenStep(
    s: HomeState,
    disabledCount: Int,
    onToggle: (String) -> Unit,
    onChoose: (HomeApp) -> Unit,
    onInstall: () -> Unit,
    onSkip: () -> Unit,
    onAction: (HomeAction, checkboxChecked: Boolean) -> Unit,
    onContinue: () -> Unit,
    onShareLogs: () -> Unit,
    onCancelPlayStore: () -> Unit = {},
    onOpenLook: () -> Unit = {},
    onCloseLook: () -> Unit = {},
    onApplyLook: (LookId) -> Unit = {},
    onApplyPhoto: (PickedFile) -> Unit = {},
) {
    // Each HomeState subtype gets its own screen, and every button only reports back through a
    // callback, so moving between states is left to the caller.
    when (s) {
        // While the launcher is being set up there are no buttons, only the mascot, a message and
        // a spinner.
        HomeState.Running -> {
            ScreenFrame {
                HeroMascot()
                Bubble("Setting up your home screen…")
                Spinner()
            }
        }

        is HomeState.Offer -> {
            // An untested offer replaces the whole chooser with a warning card. Its only button
            // calls onSkip, so no install can be started from this branch.
            if (s.untested) {
                ScreenFrame(
                    bottom = {
                        BigButton("OK", onClick = onSkip)
                    },
                ) {
                    // The chip appears only when at least one app was turned off; a count of zero
                    // hides it.
                    if (disabledCount > 0) {
                        InfoChip(Icons.Rounded.CheckCircle, "$disabledCount apps turned off")
                    }
                    UntestedHomeCard()
                }
            } else {
                // The install button names the app currently selected in the state, so it changes
                // label as the user picks another card.
                ScreenFrame(
                    bottom = {
                        BigButton("Use ${s.app.title}", onClick = onInstall)
                        TextLink("No thanks, keep my home screen", onClick = onSkip, color = Tidy.muted)
                    },
                ) {
                    if (disabledCount > 0) {
                        InfoChip(Icons.Rounded.CheckCircle, "$disabledCount apps turned off")
                    }
                    // Once the styled home is on, offer to change its look.
                    if (s.styledIsHome) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Apple TV style is on",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                                color = Tidy.ink,
                            )
                            // Opening the look picker goes through onOpenLook; this link shows
                            // only while the styled home is active.
                            TextLink("Change the look", onOpenLook, icon = Icons.Rounded.Palette)
                        }
                    }

                    Title("Want a cleaner home screen?")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Just your apps, no ads.",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                            color = Tidy.muted,
                        )
                        // The info panel lists a blurb for every available app, not just the
                        // selected one.
                        MoreInfo("Home screens") {
                            Body("No ads and no rows of suggestions. Your old home screen comes back with Restore everything.", color = Tidy.ink)
                            for (app in s.available) {
                                Text(app.title, style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
                                Body(getBlurb(app))
                            }
                        }
                    }

                    // One card per available app. A card counts as selected when it equals s.app,
                    // and tapping it reports that app through onChoose.
                    for (app in s.available) {
                        ChoiceCard(
                            title = app.title,
                            selected = app == s.app,
                            onClick = { onChoose(app) },
                            tag = getTag(app),
                            line = getBenefit(app),
                            preview = { HomePreview(app) },
                        )
                    }

                    // Projectivy gets no app picker.
                    if (s.options.isNotEmpty() && s.app != HomeApp.PROJECTIVY) {
                        // The picker shows only when there are options to show and the chosen
                        // launcher is not Projectivy.
                        Outline {
                            Text(
                                "Apps on your home screen",
                                style = MaterialTheme.typography.titleMedium,
                                color = Tidy.ink,
                            )
                            // Chips wrap onto new lines as needed. Each chip is marked picked when
                            // its package is in s.chosen, and a tap sends the package name to
                            // onToggle.
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                for (a in s.options) {
                                    AppChipLayout(
                                        pkg = a.pkg,
                                        label = a.label,
                                        picked = a.pkg in s.chosen,
                                        onClick = { onToggle(a.pkg) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        is HomeState.Installed -> {
            // After install, the extra look button appears only for the styled home; Continue is
            // offered for every app.
            ScreenFrame(
                bottom = {
                    if (s.app == HomeApp.STYLED) {
                        BigButton("Pick a look", onClick = onOpenLook, color = Tidy.blueSoft, textColor = Tidy.ink)
                    }
                    BigButton("Continue", onClick = onContinue)
                },
            ) {
                HeroMascot(mood = Mood.HAPPY)
                Bubble("New home screen is on", Tidy.greenSoft, Tidy.greenInk) {
                    Check(Tidy.greenInk, 22.dp)
                }
                // The same preview used on the choice cards confirms which launcher went on,
                // followed by that app's tip.
                HomePreview(s.app)
                Body(s.app.tip)
            }
        }

        // The styled home's look picker.
        is HomeState.Look -> {
            // The look picker gets only the close and apply callbacks; its content comes entirely
            // from s.look.
            LookScreen(s.look, onCloseLook, onApplyLook, onApplyPhoto)
        }

        is HomeState.WaitingForPlayStore -> {
            // Leaving this state is up to the caller once the install is done; the only control
            // here is the cancel link back to the chooser.
            ScreenFrame(
                bottom = {
                    TextLink("Choose another home screen", onCancelPlayStore)
                },
            ) {
                HeroMascot()
                Bubble("Continue in Google Play")
                Body("Choose Install for Projectivy Launcher, then leave Google Play open. SolmeDor will continue after the install.")
            }
        }

        is HomeState.Problem -> {
            // The cable checkbox value is kept with rememberSaveable so it lasts through
            // recreation. Only the TURN_OFF_SETUP_APP action sends it; the other actions always
            // send false.
            var replace by rememberSaveable { mutableStateOf(false) }
            ScreenFrame(
                bottom = {
                    when (s.action) {
                        HomeAction.REPLACE_COPY ->
                            BigButton("Replace it", { onAction(HomeAction.REPLACE_COPY, false) })
                        HomeAction.TURN_OFF_SETUP_APP ->
                            BigButton(
                                "Try again",
                                { onAction(HomeAction.TURN_OFF_SETUP_APP, replace) },
                            )
                        HomeAction.RETRY -> BigButton("Try again", { onAction(HomeAction.RETRY, false) })
                        // With no action there is no main button, and the link below changes its
                        // text from "Skip, keep my home screen" to "Continue".
                        null -> {}
                    }
                    TextLink(
                        if (s.action == null) "Continue" else "Skip, keep my home screen",
                        onContinue,
                    )
                    Row(
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextLink("Share logs", onShareLogs)
                        // The report link appears only for worried problems; sharing logs is
                        // always offered here.
                        if (s.worried) ReportProblemLink("tidy")
                    }
                },
            ) {
                HeroMascot(worried = s.worried)
                Title(if (s.worried) "Something needs a look" else "Home screen not changed")
                Body(s.message)
                // The checkbox appears only for the action that reads it, so its value never
                // matters for the other actions.
                if (s.action == HomeAction.TURN_OFF_SETUP_APP) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(replace, { replace = it })
                        Text(
                            "My TV is plugged in with a network cable",
                            style = MaterialTheme.typography.bodyLarge,
                            color = Tidy.ink,
                        )
                    }
                }
                // Rescue commands are shown one Text per line and only when the state supplies
                // some.
                if (s.rescue.isNotEmpty()) {
                    Outline {
                        Text(
                            "If the TV looks wrong, these commands put it back (from a computer):",
                            color = Tidy.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        for (line in s.rescue) {
                            Text(line, style = MaterialTheme.typography.labelMedium, color = Tidy.ink)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The display name used in button labels, card titles, the info panel and image descriptions.
 */
val HomeApp.title: String
    get() =
        when (this) {
            HomeApp.SIMPLE -> "Simple"
            HomeApp.STYLED -> "Apple TV style"
            HomeApp.PROJECTIVY -> "Projectivy"
        }

/**
 * The one-line benefit shown on each choice card.
 */
private fun getBenefit(app: HomeApp) =
    when (app) {
        HomeApp.SIMPLE -> "Calm, just your apps"
        HomeApp.STYLED -> "A dock and a big clock"
        HomeApp.PROJECTIVY -> "Rows you arrange yourself"
    }

/**
 * STYLED gets null, so its card is drawn without a tag while the other two carry a label.
 */
private fun getTag(app: HomeApp) =
    when (app) {
        HomeApp.SIMPLE -> "Recommended"
        HomeApp.STYLED -> null
        HomeApp.PROJECTIVY -> "Popular"
    }

/**
 * Longer descriptions, shown only inside the MoreInfo panel of the offer screen.
 */
private fun getBlurb(app: HomeApp) =
    when (app) {
        HomeApp.SIMPLE ->
            "One calm screen with your apps, your HDMI inputs and a clock. " +
                "Tiny (37 KB). Move apps around on the TV with the remote."
        HomeApp.STYLED ->
            "A dock of your favourite apps with a glass highlight, a big clock and an inputs menu. " +
                "About 480 KB, Android 8 or newer."
        HomeApp.PROJECTIVY ->
            "A popular free launcher with rows you arrange yourself. " +
                "Installed from the Play Store on your TV, so you always get the latest version."
    }

/** A picture of the home screen; Projectivy has no image file, so a card is drawn instead. */
@Composable
private fun HomePreview(app: HomeApp) {
    // A null drawable id means there is no bundled image, so a drawn card is shown in its place.
    val file = getPreview(app)
    if (file != null) {
        Image(
            painter = painterResource(file),
            contentDescription = "The ${app.title} home screen",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The fallback card keeps the same 16:9 ratio and rounded corners as the image, so every
        // preview takes up the same space.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Tidy.ink)
                    .padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Projectivy Launcher",
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
            Text(
                "from Google Play on your TV",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.75f),
            )
        }
    }
}

/**
 * SIMPLE and STYLED map to bundled drawables; PROJECTIVY has none and returns null.
 */
private fun getPreview(app: HomeApp): Int? =
    when (app) {
        HomeApp.SIMPLE -> R.drawable.home_simple
        HomeApp.STYLED -> R.drawable.home_styled
        HomeApp.PROJECTIVY -> null
    }

/**
 * The hint shown under the preview once a launcher is installed; each one starts with the same
 * Home-button instruction.
 */
val HomeApp.tip: String
    get() =
        when (this) {
            HomeApp.SIMPLE ->
                "Press Home on your remote to see it. Hold OK on an app to move or replace it."
            HomeApp.STYLED ->
                "Press Home on your remote to see it. Your chosen apps sit in the dock at the bottom."
            HomeApp.PROJECTIVY ->
                "Press Home on your remote to see it. Change its look in Projectivy's own settings."
        }

/** Warning shown when the offered home screen is untested. */
@Composable
fun UntestedHomeCard() {
    // A grey card with a title and body in ink colour, used as the only content of the untested
    // offer screen apart from the count chip.
    CardBox(color = Tidy.grey) {
        Text("This build has not been tested yet.", style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
        Body(
            "It changes which apps can appear on your home screen, so please check it on a TV you can get to " +
                "before trusting it. Given only because you asked. Test build, not a release.",
            Tidy.ink,
        )
    }
}
