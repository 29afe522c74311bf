/*
 * Draws the TV remote from a RemoteState and turns touches into RemoteKey presses through the
 * onPress callback. RemoteScreen builds two State holders, whether input is allowed (false while
 * reconnecting) and the latest onPress, and passes them to every key, the D-pad and the touchpad.
 * Those controls read the holders when an event fires, so gesture handlers that are never
 * restarted still see the current values. Hold keys tick through repeatWhileHeld, zoneAt maps a
 * touch on the round pad to a zone, and the typed text and the app-editing switch survive
 * configuration changes.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solmedor.app.RemoteApp
import dev.solmedor.app.RemoteState
import dev.solmedor.app.bar
import dev.solmedor.app.ordered
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.ChipRow
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.TopBar
import dev.solmedor.core.lists.RemoteBar
import dev.solmedor.core.ops.RemoteKey
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Wait before a held key starts repeating. */
internal const val HoldDelayMs: Long = 400L

/** Period of the repeat while a key stays held. */
internal const val HoldEveryMs: Long = 100L

/** The zone of a square pad [width] px wide under [offset]: OK in the middle, arrows around it, null outside the round pad. */
internal fun zoneAt(offset: Offset, width: Int): Zone? {
    // The pad is treated as a circle inscribed in the square, centred at r. For width 200, r is
    // 100 and the OK disc has radius 36. A touch at (150, 110) gives dx 50, dy 10, d ≈ 51, which
    // is RIGHT. A touch at (110, 110) gives d ≈ 14, which is OK. The corner (0, 0) gives d ≈ 141,
    // above 100, so it returns null.
    val r = width / 2f
    val dx = offset.x - r
    val dy = offset.y - r
    val d = hypot(dx, dy)
    return when {
        d > r -> null
        d < r * 0.36f -> Zone.OK
        // On an exact diagonal, where |dx| equals |dy|, the >= picks LEFT or RIGHT rather than UP
        // or DOWN.
        abs(dx) >= abs(dy) -> if (dx > 0) Zone.RIGHT else Zone.LEFT
        else -> if (dy > 0) Zone.DOWN else Zone.UP
    }
}

/** Ticks once now, then repeats (after [HoldDelayMs], every [HoldEveryMs]) until the press ends. */
internal suspend fun PressGestureScope.repeatWhileHeld(tick: () -> Unit) = coroutineScope {
    // The first tick goes out before anything else, so even a very short tap sends the key once.
    tick()
    // The repeat runs as a child coroutine of coroutineScope, so it runs alongside the wait for
    // release.
    val repeat = launch { repeatTicks(tick) }
    try {
        // tryAwaitRelease returns when the finger lifts or the gesture is cancelled.
        tryAwaitRelease()
    } finally {
        // coroutineScope does not return until its children finish, so without this cancel the
        // repeat would keep running and the press handler would never return. The finally also
        // stops it when the gesture coroutine itself is cancelled.
        repeat.cancel()
    }
}

/** The TV remote: app bar, D-pad, keys, touchpad and typing. */
@Composable
fun RemoteScreen(
    remote: RemoteState,
    tvName: String?,
    onPress: (RemoteKey) -> Unit,
    onType: (String) -> Unit,
    onLaunchPackage: (RemoteApp) -> Unit,
    onDismissMessage: () -> Unit,
    home: () -> Unit,
    onTogglePin: (String) -> Unit,
    onMovePin: (String, Int) -> Unit,
) {
    // The pad is off while the connection is being brought back.
    val on = rememberUpdatedState(!remote.reconnecting)
    // The key, pad and touchpad handlers run in pointerInput(Unit) blocks that are not restarted
    // on recomposition. Wrapping onPress here lets them call the newest callback.
    val send = rememberUpdatedState(onPress)
    // rememberSaveable keeps the half-typed text and the edit mode across rotation and process
    // recreation.
    var text by rememberSaveable { mutableStateOf("") }
    var editing by rememberSaveable { mutableStateOf(false) }
    // ScreenFrame gets the TopBar as its top slot and everything below as the scrolling body, in
    // the order written.
    ScreenFrame(top = { TopBar("My TV", home, tvName) }) {
        // A pending message shows with an OK link, and onDismissMessage decides when it goes away.
        remote.message?.let {
            Note(it)
            TextLink("OK", onDismissMessage, small = true)
        }
        // While reconnecting, the spinner bubble shows, and every control below is disabled
        // through on.
        if (remote.reconnecting) Bubble("Reconnecting…") { Spinner(size = 26.dp) }
        if (remote.loadingApps) Spinner()
        ChipRow(center = true) {
            // The tiles come from remote.bar(). Reading on.value during composition makes them
            // recompose, and so disable, as soon as reconnecting changes.
            for (app in remote.bar()) AppTile(app, on.value) { onLaunchPackage(app) }
        }
        // The D-pad receives the State holders rather than their values, because its gesture block
        // reads them at event time.
        DPad(on, send)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Key("Back", RemoteKey.BACK, on, send)
            Key("Home", RemoteKey.HOME, on, send)
            Key("Menu", RemoteKey.MENU, on, send)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only volume and Delete set hold, so only they repeat while the finger stays down.
            Key("Vol −", RemoteKey.VOLUME_DOWN, on, send, hold = true)
            Key("Mute", RemoteKey.MUTE, on, send)
            Key("Vol +", RemoteKey.VOLUME_UP, on, send, hold = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Key("Rewind", RemoteKey.REWIND, on, send)
            Key("Play/Pause", RemoteKey.PLAY_PAUSE, on, send)
            Key("Forward", RemoteKey.FAST_FORWARD, on, send)
        }
        // As the only child of its Row, the Power key's weight(1f) stretches it across the full
        // width.
        Row { Key("Power", RemoteKey.POWER, on, send) }
        Touchpad(on, send)
        OutlinedTextField(
            value = text, onValueChange = { text = it }, singleLine = true,
            label = { Text("Type on the TV") }, modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Sending hands the whole text to onType and then clears the field. The button is
            // disabled while reconnecting or when the text is empty, so onType never gets an empty
            // string from here.
            BigButton("Send text", { onType(text); text = "" }, Modifier.weight(1.4f), enabled = on.value && text.isNotEmpty())
            Key("Delete", RemoteKey.DELETE, on, send, hold = true)
            Key("Enter", RemoteKey.ENTER, on, send)
        }
        // The same link flips edit mode on and off, and its label shows which way it will go.
        TextLink(if (editing) "Done" else "Edit my apps", { editing = !editing })
        if (editing) {
            // pins is computed from the installed package names and remote.pinned, and membership
            // in it decides each row's buttons and icon.
            val pins = RemoteBar.pinned(remote.apps.map { it.pkg }, remote.pinned)
            Outline {
                // Every app in remote.ordered() gets a row, whether or not it is pinned.
                for (app in remote.ordered()) {
                    val pinned = app.pkg in pins
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(app.pkg, app.label, 34.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(app.label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Tidy.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (pinned) {
                            // Only pinned rows get move buttons. onMovePin receives a step of -1
                            // for up and +1 for down.
                            IconButton({ onMovePin(app.pkg, -1) }) { Icon(Icons.Rounded.KeyboardArrowUp, "Move ${app.label} up", tint = Tidy.ink) }
                            IconButton({ onMovePin(app.pkg, 1) }) { Icon(Icons.Rounded.KeyboardArrowDown, "Move ${app.label} down", tint = Tidy.ink) }
                        }
                        // The same button pins and unpins. Its icon style, tint and spoken
                        // description follow the current pinned flag.
                        IconButton({ onTogglePin(app.pkg) }) {
                            Icon(
                                if (pinned) Icons.Rounded.PushPin else Icons.Outlined.PushPin,
                                if (pinned) "Unpin ${app.label}" else "Pin ${app.label}",
                                tint = if (pinned) Tidy.blue else Tidy.muted,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed-width tile showing an app icon and label; a tap launches the app unless input is off.
 */
@Composable
private fun AppTile(app: RemoteApp, on: Boolean, onClick: () -> Unit) {
    // clip comes before clickable, so the press ripple stays inside the rounded corners.
    Column(
        Modifier.width(76.dp).clip(RoundedCornerShape(14.dp)).clickable(enabled = on, role = Role.Button, onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(app.pkg, app.label, 48.dp)
        Text(app.label, style = MaterialTheme.typography.labelSmall, color = Tidy.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The round D-pad: arrows repeat while held, OK is sent once. The pressed zone lights up. */
@Composable
private fun DPad(on: State<Boolean>, send: State<(RemoteKey) -> Unit>) {
    // down holds the zone under the finger. The gesture handler receives it, and the zone boxes
    // read it to choose their highlight.
    val down = remember { mutableStateOf<Zone?>(null) }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The whole 230 dp circle carries a single pointerInput(Unit) that is never restarted. on,
        // down and send therefore arrive as State objects, so the handler always sees current
        // values.
        Box(Modifier.size(230.dp).clip(CircleShape).background(Tidy.ink).pointerInput(Unit) { detectDPadTaps(on, down, send) }) {
            // One 70 dp disc is drawn per zone. The when is exhaustive over UP, DOWN, LEFT, RIGHT
            // and OK, so each zone gets a position and a label.
            for (zone in Zone.entries) {
                val (where, label) = when (zone) {
                    Zone.UP -> Alignment.TopCenter to "Up"
                    Zone.DOWN -> Alignment.BottomCenter to "Down"
                    Zone.LEFT -> Alignment.CenterStart to "Left"
                    Zone.RIGHT -> Alignment.CenterEnd to "Right"
                    Zone.OK -> Alignment.Center to "OK"
                }
                // A pressed zone turns blue, OK is otherwise muted, and the arrows stay
                // transparent. The contentDescription on the box is what screen readers announce,
                // which is why the icons inside pass null.
                Box(
                    Modifier.align(where).padding(6.dp).size(70.dp).clip(CircleShape)
                        .background(if (down.value == zone) Tidy.blue else if (zone == Zone.OK) Tidy.muted else Color.Transparent)
                        .semantics { contentDescription = label },
                    contentAlignment = Alignment.Center,
                ) {
                    // The arrow zones draw icons and the OK zone draws text.
                    when (zone) {
                        Zone.UP -> Icon(Icons.Rounded.KeyboardArrowUp, null, Modifier.size(36.dp), tint = Color.White)
                        Zone.DOWN -> Icon(Icons.Rounded.KeyboardArrowDown, null, Modifier.size(36.dp), tint = Color.White)
                        // The AutoMirrored left and right icons flip under right-to-left layouts.
                        Zone.LEFT -> Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, null, Modifier.size(36.dp), tint = Color.White)
                        Zone.RIGHT -> Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(36.dp), tint = Color.White)
                        Zone.OK -> Text("OK", color = Color.White, style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
    }
}

/** One remote key; with [hold] it repeats while held. */
@Composable
private fun RowScope.Key(
    label: String,
    key: RemoteKey,
    on: State<Boolean>,
    send: State<(RemoteKey) -> Unit>,
    hold: Boolean = false,
) {
    // held.value selects the pressed colours. Only the hold path hands held to a handler, so click
    // keys never change colour.
    val held = remember { mutableStateOf(false) }
    // tick reads send.value when it is called, and rememberUpdatedState keeps the key it captures
    // current, so a running repeat always sends through the latest callback.
    val tick = rememberUpdatedState({ send.value(key) })
    // Hold keys use detectTapGestures so the whole press, from down to release, is handed to
    // handleHoldKey together with on. Other keys use clickable, which is enabled from on.value as
    // read at composition.
    val press = if (hold) Modifier.pointerInput(Unit) { detectTapGestures(onPress = { handleHoldKey(on, held, tick) }) }
    else Modifier.clickable(enabled = on.value, role = Role.Button) { send.value(key) }
    // weight(1f) gives every key in a row an equal share of the width, with a minimum height of 52
    // dp.
    Box(
        Modifier.weight(1f).heightIn(min = 52.dp).clip(RoundedCornerShape(16.dp))
            .background(if (held.value) Tidy.blue else Tidy.blueSoft).then(press).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (held.value) Color.White else Tidy.ink, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center) }
}

/** A swipe pad: drags become arrow presses, a tap is OK. */
@Composable
private fun Touchpad(on: State<Boolean>, send: State<(RemoteKey) -> Unit>) {
    // One step is 48 dp converted to pixels for the current density.
    val step = with(LocalDensity.current) { 48.dp.toPx() }
    // TouchpadMath is rebuilt only when step changes. Keying pointerInput on math then restarts
    // the drag detector with the new instance.
    val math = remember(step) { TouchpadMath(step) }
    Box(
        Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(22.dp)).background(Tidy.blueSoft)
            .pointerInput(math) {
                // math.reset() runs both when a drag ends and when it is cancelled, so every new
                // drag starts after a reset.
                detectDragGestures(onDragEnd = { math.reset() }, onDragCancel = { math.reset() }) { change, d ->
                    change.consume()
                    // Consuming each move keeps the tap detector below from reading the drag's
                    // release as a tap. When input is off, moves are not passed to math at all, so
                    // nothing is sent for them.
                    if (on.value) math.drag(d.x, d.y).forEach { send.value(it) }
                }
            }
            .pointerInput(Unit) { detectTapGestures { if (on.value) send.value(RemoteKey.OK) } },
        contentAlignment = Alignment.Center,
    ) { Text("Touchpad: swipe to move, tap for OK", color = Tidy.muted, style = MaterialTheme.typography.bodyMedium) }
}
