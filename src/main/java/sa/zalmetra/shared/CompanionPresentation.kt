/*
 * Builds the shared onboarding UI for companion apps that pair with the cashier: a welcome header,
 * a help button and a step-by-step pairing dialog. companionText picks Arabic or English each time
 * it is called, so every visible string follows the current language flag. CompanionWelcome draws
 * either a compact banner or a full intro card. CompanionPairingHelp owns the dialog's open flag
 * and passes CompanionHelpDialog a dismiss callback that clears it. Artwork is loaded by name from
 * bundled assets through Coil.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * Reads AppLanguage.english on every call instead of caching it, so text matches the flag at the
 * time of composition; Arabic is returned whenever the flag is false.
 */
internal fun companionText(arabic: String, english: String): String =
    if (AppLanguage.english) english else arabic

@Composable
internal fun CompanionArtwork(name: String, description: String, modifier: Modifier = Modifier) {
    AsyncImage(
        model = "file:///android_asset/apps-showcase/$name-hero-v1.jpg",
        contentDescription = description,
        modifier = modifier.clip(RoundedCornerShape(18.dp)),
        contentScale = ContentScale.Fit,
    )
}

@Composable
internal fun CompanionWelcome(kind: CompanionKind, compact: Boolean = false, artHeight: Dp = 160.dp) {
    // Compact mode draws one banner row with small artwork, the kind's title and the works-with
    // line, then returns early so the full layout is never composed.
    if (compact) {
        Surface(
            modifier = Modifier.fillMaxWidth().testTag("companion-intro-${kind.code}"),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Row(
                Modifier.padding(8.dp).testTag("companion-requires-pos"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The banner always shows the cashier's "pos" image rather than the kind's own
                // artwork, sized 60 by 40 dp.
                CompanionArtwork("pos", "SMCO POS", Modifier.width(60.dp).height(40.dp))
                // weight(1f) gives the text column whatever row width is left after the artwork
                // and the 10dp spacing.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(kind.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(companionText("يعمل مع كاشير SMCO POS", "Works with SMCO POS"), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        return
    }
    Column(
        Modifier.fillMaxWidth().testTag("companion-intro-${kind.code}"),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
    ) {
        // The hero image uses the kind's code as its asset name and its title as the content
        // description. It fills the width at artHeight, which is 160dp unless the caller passes
        // another value.
        if (!compact) CompanionArtwork(kind.code, kind.title, Modifier.fillMaxWidth().height(artHeight))
        Text(kind.title, fontWeight = FontWeight.Bold, style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall)
        if (!compact) {
            Text(
                kind.description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The requirement card pairs the cashier artwork with two lines: one saying the app works
        // with the cashier, and one saying both devices must share the local network.
        Surface(
            modifier = Modifier.fillMaxWidth().testTag("companion-requires-pos"),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Row(
                Modifier.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CompanionArtwork("pos", "SMCO POS", Modifier.width(if (compact) 78.dp else 104.dp).height(if (compact) 52.dp else 70.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        companionText("يعمل مع كاشير SMCO POS", "Works with SMCO POS"),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        companionText(
                            "اربطه بالكاشير على شبكة المحل نفسها.",
                            "Connect it to your cashier on the same local network.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
internal fun CompanionPairingHelp(kind: CompanionKind, modifier: Modifier = Modifier) {
    // rememberSaveable keeps the open flag across configuration changes such as rotation, so a
    // dialog that is open stays open.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { open = true }, modifier = modifier.testTag("companion-help-${kind.code}")) {
        helpButtonLabel()
    }
    // The dialog is composed only while open is true. Its dismiss callback serves both outside
    // dismissal and the Close button, and it resets the flag.
    if (open) CompanionHelpDialog(kind, dismiss = { open = false })
}

@Composable
internal fun CompanionHelpDialog(kind: CompanionKind, dismiss: () -> Unit) {
    // The list holds three steps: open the cashier on the same network, create a temporary pairing
    // code, then a final step that depends on the kind. The list is rebuilt on each composition,
    // so a language change applies at once.
    val steps = listOf(
        companionText(
            "افتح SMCO POS على جهاز الكاشير، ووصل الجهازين بشبكة المحل نفسها.",
            "Open SMCO POS on your cashier and connect both devices to the same local network.",
        ),
        companionText(
            "من الكاشير افتح إعدادات المنيو والأجهزة، وشغّل الاتصال وأنشئ رمز ربط مؤقتًا.",
            "In cashier menu/device settings, start the connection and create a temporary pairing code.",
        ),
        if (kind == CompanionKind.MENU) {
            // The menu kind pairs by scanning the cashier's QR code and offers manual entry as a
            // fallback. Every other kind enters the address and code directly.
            companionText(
                "امسح رمز الكاشير بالكاميرا. ويمكنك إدخال العنوان والرمز من «خيارات أخرى».",
                "Scan the cashier QR code, or enter the address and code under More options.",
            )
        } else {
            companionText(
                "أدخل عنوان الكاشير ورمز الربط هنا، ثم اختر «ربط آمن».",
                "Enter the cashier address and pairing code here, then choose Secure pairing.",
            )
        },
    )
    ScreenAlertDialog(
        onDismissRequest = dismiss,
        icon = { helpDialogIcon() },
        title = { helpDialogTitle() },
        footer = { TextButton(dismiss, Modifier.testTag("companion-help-close")) { closeButtonLabel() } },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Each badge shows the zero-based index plus one, so the first step reads 1. The
                // enclosing column scrolls vertically so every step stays reachable when the
                // dialog height is short.
                steps.forEachIndexed { index, step ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                            Text((index + 1).toString(), Modifier.padding(horizontal = 10.dp, vertical = 5.dp), fontWeight = FontWeight.Bold)
                        }
                        // weight(1f) lets the step text wrap within the width left after the
                        // number badge.
                        Text(step, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Only menu devices get the extra hint about the first-device shortcut in the
                // cashier header.
                if (kind == CompanionKind.MENU) {
                    Text(
                        companionText(
                            "لأول جهاز يمكنك استخدام اختصار «ربط أول جهاز منيو» أعلى الكاشير.",
                            "For your first device, you can use the Pair first menu shortcut in the cashier header.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The closing note on subscription, permissions and device allowance is shown for
                // every kind, in the muted onSurfaceVariant color.
                Text(
                    companionText(
                        "تتوفر المزايا حسب الاشتراك وصلاحيات الجهاز والعدد المسموح من الكاشير.",
                        "Features depend on your subscription, device permissions and the cashier's device allowance.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

@Composable
internal fun helpButtonLabel() = Text(companionText("طريقة الربط", "How to pair"))

@Composable
internal fun helpDialogIcon() = Icon(Icons.Outlined.Info, contentDescription = null)

@Composable
internal fun helpDialogTitle() = Text(companionText("ربط الجهاز بالكاشير", "Pair with your cashier"))

@Composable
internal fun closeButtonLabel() = Text(companionText("إغلاق", "Close"))
