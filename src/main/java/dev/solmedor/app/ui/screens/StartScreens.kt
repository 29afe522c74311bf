/*
 * Shows the start of the guided flow: the welcome choices, the setup steps for a chosen TV kind,
 * and the Samsung or LG dead end. The screens hold no flow logic. Every choice goes out through a
 * callback, and the caller decides the next step. The only local state is the saveable stuck flag,
 * which opens a dialog listing saved TVs whose tap goes to onSavedForget. GetReadyScreen's text
 * depends on both the TV kind and whether the flow restores or tidies.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.Whatshot
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.UpdateInfo
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.CardBox
import dev.solmedor.app.ui.ChipRow
import dev.solmedor.app.ui.ChoiceButton
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.LocalAppActions
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.NumberedStep
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TvCard
import dev.solmedor.core.flow.Mode
import dev.solmedor.core.flow.TvKind

/** First screen: the update banner, saved TVs, the TV-kind choice and the way into Restore. */
@Composable
fun WelcomeScreen(
    onChoose: (TvKind) -> Unit,
    onRestore: () -> Unit,
    update: UpdateInfo?,
    onDismissUpdate: () -> Unit,
    savedTvs: List<KnownTv>,
    onSavedTv: (KnownTv) -> Unit,
    onSavedForget: (KnownTv) -> Unit,
    online: Set<String>,
    onPickTv: () -> Unit,
) {
    // actions comes from the composition and is used here only to open the update link.
    val actions = LocalAppActions.current
    // The "which TV is stuck?" picker.
    var stuck by rememberSaveable { mutableStateOf(false) }
    // The Restore link is always shown at the bottom. The stuck link appears only when there are
    // saved TVs, since the dialog it opens lists them.
    ScreenFrame(bottom = {
        TextLink("Put back what SolmeDor changed", onRestore, icon = Icons.Rounded.Restore)
        if (savedTvs.isNotEmpty()) TextLink("TV stuck after a change?", { stuck = true }, color = Tidy.muted, small = true)
    }) {
        // The update card appears only while update is non-null, and "Not now" leaves hiding it to
        // onDismissUpdate.
        update?.let { u ->
            CardBox(color = Tidy.blueSoft) {
                Text("SolmeDor ${u.version} is out", style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
                Row {
                    // The link opens u.url through the app actions rather than through a callback
                    // parameter.
                    TextLink("Get it", { actions.openUrl(u.url) })
                    TextLink("Not now", onDismissUpdate, color = Tidy.muted)
                }
            }
        }
        HeroMascot()
        Title("Tidy up your TV", align = TextAlign.Center)
        Body("Turn off the apps you never use, so your TV is faster and calmer.", align = TextAlign.Center)
        ChipRow(center = true, content = chipsLambda)
        if (savedTvs.isNotEmpty()) {
            Text("Your TVs", style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
            // Each saved TV is marked online when its host is in the online set and "not
            // answering" otherwise. For example, a TV whose host is missing from online shows
            // "model · not answering".
            for (tv in savedTvs) TvCard(tv.title, "${tv.model} · ${if (tv.host in online) "online" else "not answering"}", onClick = { onSavedTv(tv) })
            // "Another TV" appears only alongside saved TVs. With none saved, the kind choice
            // below is the way to add one.
            BigButton("Another TV", onPickTv, leading = tvIconLambda)
        }
        Text("Which TV do you have?", style = MaterialTheme.typography.titleMedium, color = Tidy.ink)
        // Each button passes its TvKind to onChoose. Samsung or LG is offered like the others and
        // is not filtered here.
        ChoiceButton("Android TV or Google TV", Icons.Rounded.Tv, Tidy.blue, onClick = { onChoose(TvKind.ANDROID_TV) })
        ChoiceButton("Fire TV", Icons.Rounded.Whatshot, Tidy.orange, onClick = { onChoose(TvKind.FIRE_TV) })
        ChoiceButton("Samsung or LG", Icons.Rounded.Tv, Tidy.grey, Tidy.ink, onClick = { onChoose(TvKind.SAMSUNG_LG) })
    }
    // The dialog's confirm slot is given emptyLambda, and the cancel button and dismiss request
    // both just close it.
    if (stuck) AlertDialog(
        onDismissRequest = { stuck = false },
        confirmButton = emptyLambda,
        dismissButton = { TextButton({ stuck = false }, content = cancelLabelLambda) },
        title = stuckTitleLambda,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a TV closes the dialog first and then hands that TV to onSavedForget.
                for (tv in savedTvs) TvCard(tv.title, tv.model, onClick = { stuck = false; onSavedForget(tv) })
            }
        },
    )
}

/** What to switch on before connecting, for the chosen kind of TV (null: not known, as in Restore). */
@Composable
fun GetReadyScreen(kind: TvKind?, mode: Mode, onReady: () -> Unit) {
    // Ready is the only way forward from this screen.
    ScreenFrame(bottom = { BigButton("Ready", onReady) }) {
        HeroMascot(mood = Mood.SEARCH, size = 120.dp)
        // Restore mode adds the note that debugging must be on. Clean mode shows only a title.
        if (mode == Mode.RESTORE) {
            Title("Put your TV back")
            Body("SolmeDor connects to the TV and turns back on everything it changed. The TV needs debugging on for that.")
        } else {
            Title("Get your TV ready")
        }
        // Fire TV gets its own menu path. Every other kind, including null, gets the Android TV
        // steps.
        if (kind == TvKind.FIRE_TV) {
            NumberedStep(1, "On the TV: Settings › My Fire TV › About", "Press OK on the TV's name 7 times, until it says you are a developer.")
            NumberedStep(2, "Back in My Fire TV › Developer options", "Turn on ADB debugging.")
        } else {
            NumberedStep(1, "On the TV: Settings › System › About", "Press OK on Android TV OS build 7 times, until it says you are a developer.")
            NumberedStep(2, "Settings › System › Developer options", "Turn on Wireless debugging. Some TVs call it Network debugging or ADB over network.")
        }
        // Step 3 is shown for every kind and mode.
        NumberedStep(3, "Keep your phone on the same network as the TV", "Your TV will ask you to allow this phone. Press Allow.")
    }
}

/** Samsung and LG: nothing to do, with a way back. */
@Composable
fun UnsupportedScreen(home: () -> Unit) =
    ScreenFrame(bottom = { BigButton("Back", home) }, body = unsupportedFrameLambda)
