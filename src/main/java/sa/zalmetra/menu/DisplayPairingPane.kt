/*
 * Renders a full-screen pairing form for a display companion. The user fills in a host address and
 * a 10-digit code through a modal on-screen keypad, and a connect button then passes both values
 * to the caller's suspend onPair callback. All state lives in remembered locals. The two field
 * buttons open the keypad by setting pairingInputMode and copying the field's current value into
 * pairingDraft, and only the dialog's confirm button writes the draft back. While onPair runs,
 * busy disables every input, and the message of any non-cancellation failure replaces the help
 * text.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import sa.zalmetra.shared.CompanionArtwork
import sa.zalmetra.shared.CompanionKind
import sa.zalmetra.shared.CompanionPairingHelp
import sa.zalmetra.shared.CompanionWelcome
import sa.zalmetra.shared.PrivacyPolicyLink
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/**
 * onPair receives the host first and the code second. A thrown exception marks the attempt as
 * failed; a normal return only clears busy and leaves the form as it is.
 */
@Composable
fun DisplayPairingPane(onPair: suspend (String, String) -> Unit) {
    var hostIp by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Null means no dialog is open. Only the exact value "host" selects the host field; every
    // other non-null value makes the keypad edit the code.
    var pairingInputMode by remember { mutableStateOf<String?>(null) }
    // The keypad edits this scratch copy, so cancelling or dismissing the dialog leaves hostIp and
    // code unchanged.
    var pairingDraft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // An empty value means no error to show. It is assigned only in the catch block of the connect
    // action.
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .safeDrawingPadding()
            .imePadding(),
    ) {
        // The thresholds overlap. A height of 500 dp is both compact and tall, so it gets the 16
        // dp padding and still shows the hint text.
        val compact = maxHeight < 600.dp
        val tall = maxHeight >= 450.dp
        // The artwork appears only when the width is at least 840 dp and the height at least 400
        // dp. It shares weight 1 with the form column, so each takes half of the row.
        val wide = maxWidth >= 840.dp && maxHeight >= 400.dp
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (compact) 16.dp else 32.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (wide) CompanionArtwork("display", "SMCO Display", Modifier.weight(1f).aspectRatio(1.5f))
            Column(
                Modifier.weight(1f).fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This inner column takes weight 1 and scrolls, which keeps the connect button
                // below it always visible.
                Column(
                    Modifier.weight(1f).widthIn(max = 560.dp).fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CompanionWelcome(CompanionKind.DISPLAY, compact, 160.dp)
                    // Seeding the draft with the current value lets the user continue editing from
                    // it rather than starting empty.
                    OutlinedButton(
                        onClick = {
                            pairingInputMode = "host"
                            pairingDraft = hostIp
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .testTag("pair-host"),
                        enabled = !busy,
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(tr("عنوان IP للكاشير"))
                            // Left-to-right direction keeps digits, dots and colons in their typed
                            // order inside right-to-left surrounding text.
                            Text(
                                hostIp.ifBlank { "—" },
                                style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
                            )
                        }
                    }
                    OutlinedButton(
                        onClick = {
                            pairingInputMode = "code"
                            pairingDraft = code
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .testTag("pair-code"),
                        enabled = !busy,
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(tr("رمز الربط • 10 أرقام"))
                            Text(
                                code.ifBlank { "—" },
                                style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
                            )
                        }
                    }
                    // An error is always shown when present. Without one, the fixed hint appears
                    // only on tall screens.
                    if (error.isNotBlank() || tall) {
                        Text(
                            error.ifBlank {
                                tr("من الكاشير: إعدادات المنيو المحلي ← تشغيل الاتصال ← رمز ربط جديد")
                            },
                        )
                    }
                    CompanionPairingHelp(CompanionKind.DISPLAY)
                    PrivacyPolicyLink()
                }
                ScreenButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                onPair(hostIp, code)
                            } catch (e: Exception) {
                                // Rethrowing lets coroutine cancellation, such as the scope ending
                                // when the pane leaves composition, propagate instead of being
                                // shown as a pairing error.
                                if (e is CancellationException) throw e
                                error = e.message ?: tr("تعذر الربط")
                            } finally {
                                // busy is reset on success, failure and cancellation alike.
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()
                        .heightIn(min = 52.dp).testTag("pair-connect"),
                    enabled = !busy && hostIp.isNotBlank() && code.length == 10,
                ) { Text(if (busy) tr("جارٍ الربط") else tr("ربط آمن")) }
            }
        }
    }
    // The dialog is composed outside the layout box and only while a mode is set. Dismissing it by
    // tapping outside or pressing cancel just clears the mode and drops the draft.
    pairingInputMode?.let { mode ->
        val host = mode == "host"
        AlertDialog(
            onDismissRequest = { pairingInputMode = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (host) hostIp = pairingDraft else code = pairingDraft
                        pairingInputMode = null
                    },
                    content = ComposableSingletonsDisplayPairingPaneKt.keypadConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { pairingInputMode = null }, content = ComposableSingletonsDisplayPairingPaneKt.keypadCancelLabel)
            },
            title = {
                Text(if (host) tr("عنوان IP للكاشير") else tr("رمز الربط • 10 أرقام"))
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = pairingDraft.ifBlank { "—" },
                        modifier = Modifier.fillMaxWidth().testTag("pair-draft"),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Both pads have twelve keys, split into four rows of three. The code pad puts
                    // empty strings where the host pad has dot and colon, so those buttons render
                    // disabled and the grid stays aligned.
                    val keys = if (host) {
                        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", ":")
                    } else {
                        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "")
                    }
                    keys.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            row.forEach { key ->
                                OutlinedButton(
                                    onClick = {
                                        if (pairingDraft.length < if (host) 21 else 10) {
                                            pairingDraft += key
                                        }
                                    },
                                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                                    enabled = key.isNotEmpty(),
                                ) { Text(key) }
                            }
                        }
                    }
                    // dropLast(1) on an empty string returns an empty string, so pressing
                    // backspace with nothing entered does nothing.
                    TextButton(
                        onClick = { pairingDraft = pairingDraft.dropLast(1) },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsDisplayPairingPaneKt.keypadBackspaceLabel,
                    )
                }
            },
        )
    }
}
