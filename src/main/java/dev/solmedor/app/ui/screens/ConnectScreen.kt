/*
 * Renders the connect flow by picking one composable for each ConnectState and turning every tap
 * or key press into a ConnectEvent passed to onEvent; nothing here changes the state directly.
 * Some values live only in the UI: whether the IP field is open, the typed address, and the
 * pairing code and port. They are held in rememberSaveable, so they survive recreation but never
 * enter ConnectState until an event carries them out. A typed address must pass
 * ConnectMachine.isIp before it can be sent, and a pairing code must reach six digits before
 * SubmitCode is possible. All three help states share the Help layout, which offers Retry and
 * Back.
 */
package dev.solmedor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.Check
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.Mood
import dev.solmedor.app.ui.MoreInfo
import dev.solmedor.app.ui.NumberedStep
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.ReportProblemLink
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.TvCard
import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.ConnectMachine
import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.FoundTv

/**
 * The connect flow: one screen for each [ConnectState], from searching to connected.
 *
 * Every failure ends as a help screen or a [ConnectState.Failed] sentence.
 */
@Composable
fun ConnectScreen(
    state: ConnectState,
    onEvent: (ConnectEvent) -> Unit,
    onShareLogs: () -> Unit,
) {
    // Each branch renders one state. Connecting reuses Waiting, which has no buttons and no event
    // callback, so the user can only wait for the caller to supply the next state.
    when (state) {
        is ConnectState.Scanning -> Scanning(state, onEvent)

        is ConnectState.NothingFound -> NothingFound(state, onEvent)

        is ConnectState.Connecting ->
            Waiting(
                tv = state.tv,
                text = "Connecting to ${state.tv.title}…",
            )

        is ConnectState.PressAllow -> PressAllow(state, onEvent)

        is ConnectState.Connected ->
            ScreenFrame {
                // The Connected screen sends no events, so leaving it relies on a new state
                // arriving from the caller.
                HeroMascot(mood = Mood.HAPPY)
                Bubble(
                    text = "Found your TV!",
                    color = Tidy.greenSoft,
                    textColor = Tidy.greenInk,
                    leading = { Check(Color.White, size = 24.dp) },
                )
                TvCard(title = state.tv.title, subtitle = state.tv.subtitle)
            }

        is ConnectState.Pairing -> Pairing(state, onEvent)

        // Help screens. Each shows the problem and exactly what to check next —
        // never a stack trace.
        is ConnectState.TurnOnDebugging ->
            Help(
                title = "Turn on Wireless debugging",
                intro =
                    "${state.tv.title} answered, but debugging over the network is off.",
                steps =
                    listOf(
                        "On the TV: Settings › System › Developer options.",
                        "Turn on Wireless debugging. Some TVs call it Network debugging or ADB over network instead.",
                        "Greyed out? The TV is probably on Ethernet. Turn on the TV's Wi-Fi and join the same network as your phone, then turn on Wireless debugging.",
                        "Come back and tap Try again.",
                    ),
                onEvent = onEvent,
            )

        is ConnectState.Unreachable ->
            Help(
                title = "Can't reach ${state.tv.host}",
                intro = "Nothing answered at that address.",
                steps =
                    listOf(
                        "Check the TV is on (not asleep) and connected to your network, by Wi-Fi or Ethernet.",
                        "Check your phone is on the same home network, not mobile data or a guest network.",
                        "Find the TV's address in Settings › Network & Internet (your Wi-Fi name, or Ethernet).",
                    ),
                onEvent = onEvent,
            )

        is ConnectState.Denied ->
            Help(
                title = "Your TV said no",
                intro = "Someone pressed Deny on the TV, or the prompt was closed.",
                steps =
                    listOf(
                        "Tap Try again.",
                        "On the TV, tick Always allow from this computer, then press Allow.",
                    ),
                onEvent = onEvent,
            )

        is ConnectState.Failed ->
            ScreenFrame(
                bottom = {
                    BigButton(
                        text = "Try again",
                        onClick = { onEvent(ConnectEvent.Retry) },
                    )
                    Row {
                        // Share logs is the only action here that goes to a callback other than
                        // onEvent; the report link is tagged with the page name "connect".
                        TextLink(text = "Share logs", onClick = onShareLogs)
                        ReportProblemLink(page = "connect")
                    }
                },
            ) {
                HeroMascot(true)
                Title("That didn't work")
                // The failure message is shown as given. The screen offers two ways out: Retry
                // from the bottom button, and Back from the "Pick another TV" link.
                Body(state.message)
                TextLink(text = "Pick another TV", onClick = { onEvent(ConnectEvent.Back) })
            }
    }
}

// ---------------------------------------------------------------------------
// Scanning
// ---------------------------------------------------------------------------

@Composable
private fun Scanning(
    state: ConnectState.Scanning,
    onEvent: (ConnectEvent) -> Unit,
) {
    // Whether the IP field has replaced its link. It starts false and is saveable, so an open
    // field stays open across recreation.
    var typing by rememberSaveable { mutableStateOf(false) }
    // Only enabled while the field is open, so the first Back press closes the field instead of
    // leaving the screen. Once typing is false, Back falls through to whatever handler sits below.
    BackHandler(enabled = typing) { typing = false }

    ScreenFrame(
        bottom = {
            if (state.done) {
                // Shown only once the scan is done, so this screen cannot send a second StartScan
                // while a scan is still running.
                TextLink(text = "Search again", onClick = { onEvent(ConnectEvent.StartScan) })
            }
        },
    ) {
        HeroMascot(mood = Mood.SEARCH)

        Bubble(
            text =
                when {
                    // The order of checks matters: lookingFor wins even when TVs are already
                    // listed. For example, with two found TVs and lookingFor set, the bubble still
                    // says "Looking for …" rather than "Tap your TV". The spinner shows until done
                    // is true.
                    state.lookingFor != null -> "Looking for ${state.lookingFor}…"
                    state.found.isEmpty() -> "Looking for your TV…"
                    else -> "Tap your TV"
                },
            leading = { if (!state.done) Spinner(size = 26.dp) },
        )

        // This explanation appears only while lookingFor is set, matching the first bubble case
        // above.
        if (state.lookingFor != null) {
            Body("Your TV may have a new address. SolmeDor is finding it again.")
        }

        // One card for each found TV, in the order of state.found; tapping a card sends Pick
        // carrying that FoundTv.
        for (tv in state.found) {
            TvCard(
                title = tv.title,
                subtitle = tv.subtitle,
                onClick = { onEvent(ConnectEvent.Pick(tv)) },
            )
        }

        // Offered once the search has finished or found something.
        if (state.done || state.found.isNotEmpty()) {
            // The Scanning state has no bad-address flag, so badIp is false here and only
            // IpField's own dot-count check can show an error.
            if (typing) {
                IpField(badIp = false, onEvent = onEvent)
            } else {
                TextLink(
                    text = "My TV isn't here? Type its IP address",
                    onClick = { typing = true },
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Nothing found
// ---------------------------------------------------------------------------

@Composable
private fun NothingFound(
    state: ConnectState.NothingFound,
    onEvent: (ConnectEvent) -> Unit,
) {
    // Unlike Scanning, this screen shows the IP field at once. The state's badIp flag is passed on
    // so the error can show even when the text passes the local check.
    ScreenFrame(
        bottom = {
            TextLink(text = "Search again", onClick = { onEvent(ConnectEvent.StartScan) })
        },
    ) {
        HeroMascot(true)
        Title("No TV found yet")

        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the sentence all remaining row width, which keeps the MoreInfo
            // control pushed to the end of the row.
            Text(
                text = "Type your TV's IP address.",
                color = Tidy.muted,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            MoreInfo(title = "Same network?") {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Body(
                        "Some TVs do not answer the way we look, usually because wireless debugging " +
                            "is off, even when the TV is on the oldest supported system. Their address " +
                            "is enough.",
                    )
                    Text(
                        text = "Find it on your TV",
                        color = Tidy.ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    NumberedStep(1, "Settings › Network & Internet.")
                    NumberedStep(2, "If the TV is on Wi-Fi, open the connected network. The address is shown, often under IPv4 address.")
                    NumberedStep(3, "If the TV is on Ethernet, Settings › Network & Internet › Ethernet shows the same address.")
                    Text(
                        text = "If the menu has a Status entry, it often shows the same address too.",
                        color = Tidy.muted,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Body("It looks like 192.168.1.20 and is two or three sets of numbers long.")
                    Text(
                        text = "Many TVs also ask for a port while pairing. Read it from the same " +
                            "screen as the pairing code; it may be four or five digits.",
                        color = Tidy.muted,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Note(
                        text =
                            "It also needs the right permission: Settings › System › Developer " +
                                "options › Wireless debugging, on.",
                    )
                }
            }
        }

        IpField(badIp = state.badIp, onEvent = onEvent)
    }
}

/**
 * The address is local and starts empty. The error shows if the caller says the address is bad, or
 * once the text holds exactly three dots and isIp rejects it. For example, "192.168" (one dot)
 * never shows an error, while "192.168.1." has reached three dots, so from then on any text isIp
 * rejects is flagged.
 */
@Composable
private fun IpField(
    badIp: Boolean,
    onEvent: (ConnectEvent) -> Unit,
) {
    var address by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition from the current text. The same value gates both the
    // keyboard's Go action and the Connect button, so neither can send an address isIp rejects.
    val valid = ConnectMachine.isIp(address)
    // Judge the moment the address is clearly complete, not character by character.
    val showError = badIp || (address.count { it == '.' } == 3 && !valid)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = address,
            onValueChange = { value -> address = value.filter { it.isDigit() || it == '.' }.take(15) },
            label = { Text("TV's IP address") },
            singleLine = true,
            isError = showError,
            supportingText =
                if (showError) {
                    { Text("That isn't an address, like 192.168.1.20") }
                } else {
                    null
                },
            textStyle = MaterialTheme.typography.titleLarge,
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Go,
                ),
            keyboardActions =
                KeyboardActions(
                    onGo = { if (valid) onEvent(ConnectEvent.TypedIp(address)) },
                ),
            modifier = Modifier.fillMaxWidth(),
        )
        // Sends the already-filtered address. It is disabled under the same valid check as onGo,
        // so both paths send identical events.
        BigButton(
            text = "Connect",
            onClick = { onEvent(ConnectEvent.TypedIp(address)) },
            enabled = valid,
        )
    }
}

// ---------------------------------------------------------------------------
// Waiting on the TV
// ---------------------------------------------------------------------------

@Composable
private fun Waiting(
    tv: FoundTv,
    text: String,
) {
    // A passive layout: a spinner bubble and the TV card, with no bottom bar.
    ScreenFrame {
        HeroMascot()
        Bubble(text = text, leading = { Spinner(size = 26.dp) })
        TvCard(title = tv.title, subtitle = tv.subtitle)
    }
}

/**
 * canRetry controls both the Try again button and the hint below the picture, so they appear
 * together; Pick another TV is always offered.
 */
@Composable
private fun PressAllow(
    state: ConnectState.PressAllow,
    onEvent: (ConnectEvent) -> Unit,
) {
    ScreenFrame(
        bottom = {
            if (state.canRetry) {
                BigButton(text = "Try again", onClick = { onEvent(ConnectEvent.Retry) })
            }
            TextLink(text = "Pick another TV", onClick = { onEvent(ConnectEvent.Back) })
        },
    ) {
        HeroMascot()
        Bubble(text = "Press Allow on your TV", leading = { Check(Color.White, size = 24.dp) })

        // Shows the user what the TV prompt will look like before it appears.
        AllowDialogPicture()

        Body("Tick Always allow first, so it never asks again.")

        if (state.canRetry) {
            Note("No answer yet? If the prompt went away, tap Try again.")
        }
    }
}

/* ---------------------------------------------------------------------------
 * A picture of what is about to appear on the TV: the dialog's title, the
 * "Always allow" tick, and the Cancel and Allow buttons.
 * ---------------------------------------------------------------------------
 */

@Composable
private fun AllowDialogPicture() {
    // Modifier order matters here. clip comes before background so the dark fill gets rounded
    // corners, and padding comes after background so the 18 dp inset lies inside the coloured
    // area.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Tidy.ink)
                .padding(18.dp)
                // Read by a screen reader and otherwise dull: this is the dialog's twin.
                .semantics {
                    contentDescription =
                        "The TV shows: Allow USB debugging? with Always allow and Allow"
                },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Allow USB debugging?",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box is drawn already ticked, matching the instruction to tick Always allow
            // first.
            Box(
                modifier =
                    Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Tidy.blue),
                contentAlignment = Alignment.Center,
            ) {
                Check(Color.White, size = 16.dp)
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Always allow from this computer",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            Text(
                text = "CANCEL",
                color = Color(0xFFB8C2E0),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(10.dp),
            )
            // The button to press, in the colour of nothing else here.
            Text(
                text = "ALLOW",
                color = Tidy.ink,
                style = MaterialTheme.typography.labelMedium,
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Tidy.yellow)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}

/* ---------------------------------------------------------------------------
 * Pairing
 * ---------------------------------------------------------------------------
 */

@Composable
private fun Pairing(
    state: ConnectState.Pairing,
    onEvent: (ConnectEvent) -> Unit,
) {
    // Both values are local strings. The port is only turned into a number on submit with
    // toIntOrNull, so an empty field sends null and "37145" sends 37145.
    var code by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }

    // Enabled only when not busy and the code is exactly six characters long. CodeBoxes keeps only
    // digits and caps the code at six, so length 6 means six digits. While busy, the label changes
    // and a second submit is blocked.
    ScreenFrame(
        bottom = {
            BigButton(
                text = if (state.busy) "Connecting…" else "Connect",
                onClick = { onEvent(ConnectEvent.SubmitCode(code, port.toIntOrNull())) },
                enabled = !state.busy && code.length == 6,
            )
            TextLink(text = "Pick another TV", onClick = { onEvent(ConnectEvent.Back) })
        },
    ) {
        TvCard(title = state.tv.title, subtitle = state.tv.subtitle)

        Title("Enter the code shown on your TV", align = TextAlign.Center)

        Body(
            "On the TV: Developer options › Wireless debugging › Pair device with pairing code.",
            align = TextAlign.Center,
        )

        // The code is held here and passed down; CodeBoxes only reports cleaned text back through
        // onChange.
        CodeBoxes(code = code, onChange = { code = it })

        // Asked for only when the TV did not tell us its pairing port.
        if (state.tv.pairPort == null) {
            // Keeps only digits, up to five. When the TV's pairPort is known, this field is hidden
            // and port keeps its last value, empty by default, so SubmitCode usually gets null for
            // it.
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter { c -> c.isDigit() }.take(5) },
                label = { Text("Pairing port") },
                supportingText = {
                    Text("The number next to the code, not the bigger one above it.")
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The error note appears only when the state carries a message; it disappears as soon as
        // the state clears the error.
        state.error?.let {
            Note(
                text = it,
                color = Tidy.redSoft,
                textColor = Tidy.red,
            )
        }

        // This spinner row repeats the busy signal of the disabled bottom button, so the user can
        // see pairing is under way.
        if (state.busy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spinner()
                Spacer(Modifier.width(10.dp))
                Body("Pairing…")
            }
        }
    }
}

/**
 * Six boxes over one invisible field, so the keyboard and a screen reader
 * see a single code while it reads as six separate digits.
 */
@Composable
private fun CodeBoxes(
    code: String,
    onChange: (String) -> Unit,
) {
    // Every edit is cut to digits only, at most six, before reaching onChange, so the boxes can
    // never hold more than six characters. The NumberPassword keyboard type asks for a digit
    // keypad.
    BasicTextField(
        value = code,
        onValueChange = { onChange(it.filter { c -> c.isDigit() }.take(6)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Pairing code, 6 digits" },
        decorationBox = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // There are always six boxes, whatever the code length; positions not yet typed
                // show a dash.
                for (index in 0 until 6) {
                    val digit = code.getOrNull(index)?.toString() ?: "–"
                    // The box just after the last digit gets the blue border. For code "123", box
                    // index 3 is highlighted; at six digits no index equals the length, so no box
                    // is highlighted.
                    val current = index == code.length
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(58.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White)
                                .border(
                                    width = 2.dp,
                                    color = if (current) Tidy.blue else Tidy.line,
                                    shape = RoundedCornerShape(12.dp),
                                ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Typed digits are drawn in ink, and placeholder dashes in the faint line
                        // colour.
                        Text(
                            text = digit,
                            color = if (index < code.length) Tidy.ink else Tidy.line,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                }
            }
        },
    )
}

/** One of the "it failed" screens. Plain language, the way out, no stack. */
@Composable
private fun Help(
    title: String,
    intro: String,
    steps: List<String>,
    onEvent: (ConnectEvent) -> Unit,
) {
    // Every help screen has the same two exits: Retry to try the same TV again, or Back to choose
    // another TV.
    ScreenFrame(
        bottom = {
            BigButton(text = "Try again", onClick = { onEvent(ConnectEvent.Retry) })
            TextLink(text = "Pick another TV", onClick = { onEvent(ConnectEvent.Back) })
        },
    ) {
        HeroMascot(true)
        Title(title)
        Body(intro)
        // The MoreInfo control receives the screen title and "How to fix it". Steps are numbered
        // from 1, because forEachIndexed starts at index 0.
        MoreInfo(title, "How to fix it") {
            steps.forEachIndexed { index, step -> NumberedStep(index + 1, step) }
        }
    }
}
