/*
 * Runs the display screen as a full-screen activity that keeps the screen on. onCreate loads
 * AppLanguage before setting content, because the root composable reads AppLanguage.english to
 * choose the layout direction. Each time the window regains focus, the system bars are hidden
 * again.
 */
/*
 * Runs a customer-facing order status board that pairs with a menu host and then keeps itself in
 * sync with it. DisplayApp chooses between the pairing screen and the board from one remembered
 * MenuClient. DisplayBoard polls the host's board control every two seconds and copies the result
 * into Compose state and preferences. It refetches the catalog only when the advertised version
 * changes. DisplaySettings lets staff toggle the header, move to another address where the same
 * cashier answers, or forget the pairing, which sends control back to pairing.
 */
package sa.zalmetra.display

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.menu.BoardTicket
import sa.zalmetra.menu.CompanionUpdateSettingsButton
import sa.zalmetra.menu.CompanionUpdatesControl
import sa.zalmetra.menu.DisplayHeaderVisibilityControl
import sa.zalmetra.menu.DisplayPairingPane
import sa.zalmetra.menu.LocalScreenHeader
import sa.zalmetra.menu.MenuClient
import sa.zalmetra.menu.PromotionPane
import sa.zalmetra.menu.StatusBoard
import sa.zalmetra.menu.boardStatusLabels
import sa.zalmetra.menu.boardTickets
import sa.zalmetra.menu.promotionSlides
import sa.zalmetra.menu.receiveStoreHeaderCommand
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.PrivacyPolicyLink
import sa.zalmetra.shared.ScreenButton

class DisplayActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContent so the direction choice sees the loaded language.
        AppLanguage.initialize(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent(content = ComposableSingletonsDisplayActivityKt.themedApp)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val controller =
                WindowCompat.getInsetsController(window, window.decorView)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // A swipe from an edge shows the bars only briefly; hiding runs again on every focus
            // gain.
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}

@Composable
fun DisplayApp() {
    val ctx = LocalContext.current
    // The client is remembered so that one instance serves pairing, polling and settings for the
    // life of this composition.
    val client = remember { MenuClient(ctx) }
    // Seeded once from the client; afterwards only the two callbacks below flip it, and each flip
    // swaps the whole subtree.
    var paired by remember { mutableStateOf(client.paired) }

    CompanionUpdatesControl(content = {
        if (!paired) RemotePairScreen(client) { paired = true }
        else DisplayBoard(client) { paired = false }
    }) { true }
}

@Composable
private fun RemotePairScreen(client: MenuClient, done: () -> Unit) {
    // Keyed on client and done so the pane never holds a lambda bound to a stale client or
    // callback.
    val submit = remember<suspend (String, String) -> Unit>(client, done) {
        { host, code ->
            withContext(Dispatchers.IO) { pairRemote(client, host, code) }
            // Reached only when pairRemote returns without throwing; a failure propagates to
            // DisplayPairingPane and the screen stays unpaired.
            done()
        }
    }
    DisplayPairingPane(submit)
}

@Composable
private fun DisplayBoard(client: MenuClient, unpaired: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("display_screen", Context.MODE_PRIVATE) }
    var showHeader by remember { mutableStateOf(prefs.getBoolean("show_store_header", true)) }
    // org.json's put with a null value removes the key, so before any labels are saved
    // boardStatusLabels receives an object without them.
    var statusLabels by remember {
        mutableStateOf(
            boardStatusLabels(
                JSONObject()
                    .put("preparing", prefs.getString("preparing_label", null))
                    .put("ready", prefs.getString("ready_label", null))
            )
        )
    }
    // The cached catalog lets the board show the store name and promotions before the first poll
    // succeeds; null forces a catalog fetch on the first poll.
    var last by remember { mutableStateOf(client.cached()) }
    var preparing by remember { mutableStateOf<List<BoardTicket>>(emptyList()) }
    var ready by remember { mutableStateOf<List<BoardTicket>>(emptyList()) }
    // Null means no poll has finished yet, true means the last loadControlState call returned, and
    // false means something in the last poll threw.
    var connected by remember { mutableStateOf<Boolean?>(null) }
    var notStatus by remember { mutableStateOf(false) }
    var split by remember { mutableStateOf("ORDERS") }
    var settings by remember { mutableStateOf(false) }
    var promoOn by remember { mutableStateOf(false) }

    var sound by remember { mutableStateOf(true) }
    var catalogFetching by remember { mutableStateOf(false) }

    // Polls the board state every two seconds and reloads the catalog when its version changes.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching {
                // Any exception in this block, including from parsing, marks the board
                // disconnected until a later poll succeeds.
                val control = withContext(Dispatchers.IO) { loadControlState(client) }
                connected = true
                // Only a non-null result changes the header; otherwise the persisted choice
                // stands.
                receiveStoreHeaderCommand(prefs, control)?.let { showHeader = it }
                notStatus = control.optString("mode") != "STATUS"
                promoOn = control.optBoolean("boardPromo", false)
                split = control.optString("boardSplit", "ORDERS")
                sound = control.optBoolean("boardSound", true)
                control.optJSONObject("labels")?.let { labels ->
                    val resolved = boardStatusLabels(labels)
                    // Preferences are written only when the labels actually change, not on every
                    // two-second poll.
                    if (resolved != statusLabels) {
                        statusLabels = resolved
                        prefs.edit()
                            .putString("preparing_label", resolved.preparing)
                            .putString("ready_label", resolved.ready)
                            .apply()
                    }
                }
                // Without a board array the previous ticket lists stay on screen rather than being
                // cleared.
                control.optJSONArray("board")?.let { board ->
                    val rows = (0 until board.length()).map { board.getJSONObject(it) }
                    preparing = boardTickets(rows, "PREPARING")
                    ready = boardTickets(rows, "READY")
                }

                val catalogVersion = control.optString("catalog")
                // Fetches when nothing is cached yet or when the host's version differs from the
                // one recorded after the last successful fetch.
                if ((last == null || catalogVersion != client.catalogVersion) && !catalogFetching) {
                    catalogFetching = true
                    // The inner runCatching keeps a catalog failure from marking the board
                    // disconnected. The version is recorded only on success, so a failed fetch is
                    // retried on the next poll.
                    runCatching { withContext(Dispatchers.IO) { refreshPromotions(client) } }
                        .onSuccess { response ->
                            last = response
                            client.catalogVersion = catalogVersion
                        }
                    // Reset whether or not the fetch succeeded, so the guard never blocks later
                    // fetches.
                    catalogFetching = false
                }
            }.onFailure { connected = false }
            delay(2_000)
        }
    }

    val cached = last
    // Recomputed only when a new catalog replaces last; the predicate hands promotionSlides a
    // per-product check of the photo for that id and version.
    val slides = remember(cached) {
        promotionSlides(cached?.optJSONArray("products")) { id, version ->
            client.photo(id, version).exists()
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // For example, 960×540 dp qualifies, while 600×800 dp does not because it is portrait.
            val wide = maxWidth >= 600.dp && maxWidth > maxHeight
            // The header colour falls back from the screen-level override, to the catalog's
            // headerColor, to the theme primary.
            StatusBoard(
                last?.optString("name") ?: "",
                LocalScreenHeader.current
                    ?: last?.takeIf { it.has("headerColor") }
                        ?.let { Color(it.optInt("headerColor")) }
                    ?: MaterialTheme.colorScheme.primary,
                preparing,
                ready,
                connected,
                client.logo(),
                if (wide && promoOn && slides.isNotEmpty()) {
                    {
                        // The display flags default to price and name shown and bilingual off when
                        // the catalog lacks them.
                        PromotionPane(
                            client,
                            slides,
                            last?.optBoolean("showPromoPrice", true) ?: true,
                            last?.optBoolean("showPromoName", true) ?: true,
                            last?.optBoolean("showPromoBilingual", false) ?: false
                        )
                    }
                } else {
                    // Null tells StatusBoard there is no promotion pane, which happens when the
                    // screen is narrow, promotions are off, or no slides exist.
                    null
                },
                split,
                sound,
                true,
                statusLabels.preparing,
                statusLabels.ready,
                showHeader
            )
        }

        // Shown while the menu is not in status mode.
        if (notStatus) {
            Surface(
                Modifier.align(Alignment.Center).padding(24.dp),
                RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                content = ComposableSingletonsDisplayActivityKt.notStatusNotice
            )
        }

        TextButton(
            onClick = { settings = true },
            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
            content = ComposableSingletonsDisplayActivityKt.settingsLabel
        )
    }

    if (settings) {
        // The header toggle updates the state and the stored preference together. Forgetting
        // closes settings before handing control back through unpaired.
        DisplaySettings(client, showHeader, { showHeader = it; prefs.edit().putBoolean("show_store_header", it).apply() }, { settings = false }, {
            settings = false
            unpaired()
        })
    }
}

@Composable
private fun DisplaySettings(
    client: MenuClient,
    showHeader: Boolean,
    onHeaderChange: (Boolean) -> Unit,
    close: () -> Unit,
    forgotten: () -> Unit
) {
    val hostState = remember { mutableStateOf(client.getHost()) }
    var ip by hostState
    val messageState = remember { mutableStateOf("") }
    val status by messageState
    var confirmForget by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close, content = ComposableSingletonsDisplayActivityKt.closeLabel) },
        title = ComposableSingletonsDisplayActivityKt.settingsTitle,
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                DisplayHeaderVisibilityControl(showHeader, onHeaderChange)
                CompanionUpdateSettingsButton(beforeOpen = close)
                PrivacyPolicyLink()
                OutlinedTextField(
                    value = ip,
                    onValueChange = { value -> ip = value.filter { char -> char.isDigit() || char == '.' || char == ':' }.take(21) },
                    label = ComposableSingletonsDisplayActivityKt.hostFieldLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true
                )
                ScreenButton(
                    onClick = { scope.launch { applyHostChange(client, hostState, messageState) } },
                    content = ComposableSingletonsDisplayActivityKt.saveHostLabel
                )
                OutlinedButton(onClick = { confirmForget = true }, content = ComposableSingletonsDisplayActivityKt.pairAgainLabel)
                if (status.isNotBlank()) Text(status)
            }
        }
    )

    if (confirmForget) {
        // Errors from forget are swallowed, so the screen always returns to pairing once this is
        // confirmed.
        AlertDialog(
            onDismissRequest = { confirmForget = false },
            confirmButton = {
                ScreenButton(onClick = {
                    runCatching { client.forget() }
                    confirmForget = false
                    forgotten()
                }, content = ComposableSingletonsDisplayActivityKt.confirmLabel)
            },
            dismissButton = { TextButton(onClick = { confirmForget = false }, content = ComposableSingletonsDisplayActivityKt.cancelLabel) },
            title = ComposableSingletonsDisplayActivityKt.pairAgainTitle,
            text = ComposableSingletonsDisplayActivityKt.pairAgainText
        )
    }
}
