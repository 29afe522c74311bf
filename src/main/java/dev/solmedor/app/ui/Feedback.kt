/*
 * Holds the Compose UI for sending feedback and for passing on a share card. ReportProblemLink
 * reads LocalAppActions and asks it to open feedback as a BUG report tagged with the caller's
 * page. FeedbackSheet keeps its form in composition state and shows either the form or a thank-you
 * view, switching on a status string. On Send it launches a coroutine that calls onSend with a
 * FeedbackDraft and the log choice, then sets the status from the Boolean result. ShareCardDialog
 * shows a bitmap and only forwards taps to its callbacks.
 */
package dev.solmedor.app.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.solmedor.app.data.FeedbackDraft
import dev.solmedor.app.data.FeedbackKind
import kotlinx.coroutines.launch

/**
 * Actions any screen can reach, such as opening the feedback sheet.
 *
 * The feedback sheet below takes a message, an optional email, the log and a screenshot the user
 * attaches themselves. Nothing is sent until the user taps Send.
 */
val LocalAppActions =
    staticCompositionLocalOf { AppActions() }

/**
 * Calls feedback on whichever AppActions the nearest provider supplies; with no provider,
 * staticCompositionLocalOf falls back to a fresh AppActions(). The page string goes into the
 * request unchanged, so the sheet can record it as the draft's page.
 */
@Composable
fun ReportProblemLink(page: String) {
    val actions = LocalAppActions.current
    TextLink(
        "Report a problem",
        onClick = { actions.feedback(FeedbackRequest(kind = FeedbackKind.BUG, page = page)) },
    )
}

/**
 * The request seeds only the starting kind, text and log choice. onSend returns true when delivery
 * worked. The sheet never closes itself after sending: it shows the thank-you view, and only Done
 * or a dismiss gesture calls onDismiss.
 */
@Composable
fun FeedbackSheet(
    request: FeedbackRequest,
    onSend: suspend (FeedbackDraft, Boolean) -> Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These saveable values take their initial values from request on first composition only,
    // because rememberSaveable has no keys here. A later request with a different kind or prefill
    // does not reset them.
    var kind by rememberSaveable { mutableStateOf(request.kind) }
    var text by rememberSaveable { mutableStateOf(request.prefill) }
    var email by rememberSaveable { mutableStateOf("") }
    // The log starts ticked only when the sheet opens as a BUG report.
    var includeLog by rememberSaveable { mutableStateOf(request.kind == FeedbackKind.BUG) }
    // The screenshot uses plain remember, so it is lost on rotation or process recreation while
    // the kind, text, email and status survive.
    var screenshot by remember { mutableStateOf<ByteArray?>(null) }
    // idle, sending, sent, failed. A send in flight is saved as idle, because its coroutine ends
    // with this composition.
    var status by rememberSaveable(stateSaver = Saver<String, String>({ if (it == "sending") "idle" else it }, { it })) {
        // Restoring uses the value as saved, so a saved "failed" comes back as "failed" and the
        // retry note still shows.
        mutableStateOf("idle")
    }

    // The only way an image gets attached: the user chooses it, in the system picker.
    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            if (uri != null) {
                // A cancelled picker gives a null uri and leaves the state as it was.
                // pickScreenshot runs in this composition's scope, so if the sheet leaves
                // composition first, the coroutine is cancelled and nothing is attached.
                scope.launch { screenshot = pickScreenshot(context, uri) }
            }
        }

    // skipPartiallyExpanded opens the sheet at full height, so the Send button is not hidden below
    // a half-open sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState =
            rememberModalBottomSheetState(
                skipPartiallyExpanded = true,
            ),
        containerColor = Tidy.card,
    ) {
        // The column scrolls so the whole form stays reachable when the keyboard takes space.
        // navigationBarsPadding keeps the last line clear of the system navigation bar.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Once status is "sent" the form is gone, so includeLog can no longer change. The
            // thank-you text therefore matches the choice that was actually sent.
            if (status == "sent") {
                HeroMascot(mood = Mood.HAPPY, size = 120.dp)
                Title("Thank you!", align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Body(
                    if (includeLog) {
                        "Your message and log are with us. Each real TV log helps make " +
                            "SolmeDor safer for everyone."
                    } else {
                        "Your message is with us. It really helps."
                    },
                    align = TextAlign.Center,
                )
                // Done only calls onDismiss; this sheet does not clear its own state.
                BigButton("Done", onDismiss)
            } else {
                Title("Tell us how it went")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Builds one chip per FeedbackKind entry, in declaration order. Choosing BUG
                    // forces the log on, but leaving BUG does not turn it off. For example, BUG
                    // then PRAISE still sends the log unless the user unticks it.
                    FeedbackKind.entries.forEach { option ->
                        Chip(option.label, selected = kind == option) {
                            kind = option
                            if (option == FeedbackKind.BUG) includeLog = true
                        }
                    }
                }
                // The message is the one required field: while it is blank, Send stays disabled.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = {
                        Text(
                            when (kind) {
                                // The when is used as a value, so it must cover every
                                // FeedbackKind. Adding a kind without a placeholder branch here
                                // fails to compile.
                                FeedbackKind.BUG -> "What happened? Which step were you on?"
                                FeedbackKind.PRAISE -> "What did you like?"
                                FeedbackKind.FEATURE -> "What would make SolmeDor better?"
                                FeedbackKind.QUESTION -> "What would you like to know?"
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 130.dp),
                    shape = RoundedCornerShape(16.dp),
                )
                // The email is not checked here. It goes into the draft exactly as typed, and
                // stays an empty string if left blank.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Your email (optional, if you would like a reply)") },
                    singleLine = true,
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                        ),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                )

                // The log box defaults on for problems.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(role = Role.Checkbox) { includeLog = !includeLog }
                            .padding(vertical = 6.dp),
                ) {
                    // TickBox only receives the value. The whole Row is the tap target and carries
                    // the Checkbox role, so tapping either the text or the box toggles includeLog.
                    TickBox(includeLog)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Include the SolmeDor log",
                            style = MaterialTheme.typography.titleMedium,
                            color = Tidy.ink,
                        )
                        Text(
                            "What SolmeDor did on your TV. Serial numbers, Wi-Fi names and " +
                                "IP addresses are removed.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Tidy.muted,
                        )
                    }
                }

                // While no image is held, the attach link shows; once bytes arrive, the
                // confirmation row replaces it.
                if (screenshot == null) {
                    TextLink(
                        "+ Attach a screenshot (optional)",
                        onClick = {
                            picker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Check(color = Tidy.green, size = 22.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Screenshot attached",
                            style = MaterialTheme.typography.titleMedium,
                            color = Tidy.greenInk,
                            modifier = Modifier.weight(1f),
                        )
                        // Remove only drops the bytes held in memory, which brings the attach link
                        // back.
                        TextLink("Remove", color = Tidy.muted, onClick = { screenshot = null })
                    }
                }

                // A failed send leaves the kind, text, email, log choice and screenshot untouched.
                // Tapping Send again goes through the same path.
                if (status == "failed") {
                    Note(
                        "That didn't send. Check your internet and try again; " +
                            "your message is still here.",
                    )
                }
                // status becomes "sending" before the launch, so the button disables on the next
                // recomposition and a second tap cannot start a duplicate send. Text of only
                // spaces, such as "   ", also keeps it disabled.
                BigButton(
                    if (status == "sending") "Sending…" else "Send",
                    enabled = text.isNotBlank() && status != "sending",
                    onClick = {
                        status = "sending"
                        scope.launch {
                            // The draft reads the form state when the coroutine body runs. The
                            // page comes from the caller's request rather than the form, and the
                            // screenshot may be null.
                            val sent =
                                onSend(
                                    FeedbackDraft(
                                        kind = kind,
                                        message = text,
                                        email = email,
                                        page = request.page,
                                        screenshot = screenshot,
                                    ),
                                    includeLog,
                                )
                            // true switches to the thank-you view. false shows the retry note and
                            // re-enables Send.
                            status = if (sent) "sent" else "failed"
                        }
                    },
                )
                Text(
                    "Your phone model, Android version and SolmeDor version are sent with your " +
                        "message. Screenshots are deleted after 30 days.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Tidy.muted,
                )
            }
        }
    }
}

/**
 * The chip takes the RadioButton role because exactly one kind is chosen at a time. The 999.dp
 * radius gives a pill shape at any height, and heightIn keeps the tap area at least 40.dp tall.
 */
@Composable
private fun Chip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A sticker-style chip: ink border when chosen.
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = if (selected) Color.White else Tidy.ink,
        modifier =
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(if (selected) Tidy.blue else Tidy.blueSoft)
                .border(2.dp, if (selected) Tidy.ink else Color.Transparent, RoundedCornerShape(999.dp))
                .clickable(role = Role.RadioButton, onClick = onClick)
                .heightIn(min = 40.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** The sticker card plus the ways to pass it on: share it, star the project, or tell us. */
@Composable
fun ShareCardDialog(
    card: Bitmap,
    onShare: () -> Unit,
    onStar: () -> Unit,
    onTellUs: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, the same callback as "Not now".
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(28.dp))
                    .background(Tidy.card)
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // FillWidth scales the bitmap to the column's width while keeping its aspect ratio.
            // The column scrolls if a tall card does not fit on screen.
            Image(
                bitmap = card.asImageBitmap(),
                contentDescription = "Your SolmeDor card: how many apps you turned off.",
                contentScale = ContentScale.FillWidth,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .border(2.dp, Tidy.ink, RoundedCornerShape(18.dp)),
            )
            Body(
                "Show your friends how you tidied your TV. SolmeDor is free, " +
                    "so sharing is how people find it.",
                align = TextAlign.Center,
            )
            // The share, star and tell-us actions only forward their callbacks and never call
            // onDismiss, so the caller decides whether the dialog closes after each one.
            BigButton("Share my card", onClick = onShare, color = Tidy.blue)
            BigButton(
                "Star SolmeDor on GitHub",
                onClick = onStar,
                color = Color.White,
                textColor = Tidy.ink,
                leading = { Star(color = Tidy.yellow, size = 24.dp) },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextLink("Tell us what you liked", onClick = onTellUs)
                TextLink("Not now", color = Tidy.muted, onClick = onDismiss)
            }
        }
    }
}
