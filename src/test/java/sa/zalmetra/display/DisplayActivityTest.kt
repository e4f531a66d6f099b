package sa.zalmetra.display

import android.content.Context
import android.media.ToneGenerator
import android.view.WindowManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import sa.zalmetra.menu.MenuClient
import sa.zalmetra.shared.tr
import stubs.StubCashier

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DisplayActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val cashier = StubCashier()
    private val client = MenuClient(context)
    private val prefs = context.getSharedPreferences("display_screen", Context.MODE_PRIVATE)

    @After
    fun stop() = cashier.close()

    private fun launch() = ActivityScenario.launch(DisplayActivity::class.java)

    private fun node(text: String) = rule.onNodeWithText(text)

    private fun pollUntil(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = pollUntil { shown(hasText(text)) }

    private fun left(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().boundsInRoot.left

    private fun labelBeforeValue(label: String) =
        left(rule.onNodeWithText(label, useUnmergedTree = true)) < left(rule.onAllNodesWithText("—", useUnmergedTree = true)[0])

    /** Types on the keypad dialog that the field's button opens, then presses Done. */
    private fun keypad(field: String, keys: String, deletes: Int = 0) {
        rule.onNodeWithTag(field).performClick()
        repeat(deletes) { node("\u062D\u0630\u0641").performClick() }
        keys.forEach { rule.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
        node("\u062A\u0645").performClick()
    }

    private fun sendOrder(id: String) = client.send(
        JSONObject().put("id", id)
            .put("items", JSONArray().put(JSONObject().put("id", "latte").put("quantityMilli", 1000)))
            .toString()
    )

    @Test
    fun launchKeepsScreenOnAndShowsPairingRightToLeft() {
        launch().onActivity { activity ->
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            activity.onWindowFocusChanged(true)
            assertEquals(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                WindowCompat.getInsetsController(activity.window, activity.window.decorView).systemBarsBehavior,
            )
        }
        rule.onNodeWithTag("pair-connect").assertIsNotEnabled()
        assertFalse(labelBeforeValue("عنوان IP للكاشير"))
    }

    @Test
    fun englishLaysOutLeftToRight() {
        context.getSharedPreferences("app-language", Context.MODE_PRIVATE).edit().putBoolean("english", true).commit()
        launch()
        assertTrue(labelBeforeValue("Cashier IP address"))
        node("Secure pairing").assertExists()
    }

    @Test
    fun pairsThroughTheKeypad() {
        launch()
        keypad("pair-host", "127.0.0.1")
        keypad("pair-code", "12345")
        rule.onNodeWithTag("pair-connect").assertIsNotEnabled()
        val wrong = cashier.code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        keypad("pair-code", wrong, deletes = 5)
        rule.onNodeWithTag("pair-connect").performClick()
        waitFor(tr("رمز الربط أو هوية الكاشير غير صحيحة"))
        keypad("pair-code", cashier.code, deletes = 10)
        rule.onNodeWithTag("pair-connect").performClick()
        waitFor("Stub Coffee")
        assertTrue(client.paired)
    }

    @Test
    fun boardShowsOrdersLabelsAndChimes() {
        client.pair("127.0.0.1", cashier.code, "STATUS")
        sendOrder("a")
        sendOrder("b")
        client.boardSet("b", "READY")
        cashier.set("labels", JSONObject().put("preparing", "In the kitchen").put("ready", "Collect"))
        launch()
        waitFor("In the kitchen")
        // Preparing is the first column, which right-to-left puts on the right.
        assertTrue(left(node("101")) > left(node("102")))
        assertEquals("Collect", prefs.getString("ready_label", null))
        client.boardSet("a", "READY")
        pollUntil { left(node("101")) < left(node("In the kitchen")) }
        rule.mainClock.advanceTimeBy(2_000)
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD })
    }

    @Test
    fun headerCommandHidesTheHeaderAndOfflineShows() {
        client.pair("127.0.0.1", cashier.code, "STATUS")
        launch()
        waitFor("Stub Coffee")
        cashier.set("boardHeader", JSONObject().put("command", "h1").put("visible", false))
        pollUntil { !shown(hasText("Stub Coffee")) }
        assertFalse(prefs.getBoolean("show_store_header", true))
        cashier.moveTo(8790)
        pollUntil { shown(hasTestTag("display-connection-lost")) }
    }

    @Test
    fun noticeShowsWhenModeIsNotStatus() {
        client.pair("127.0.0.1", cashier.code, "STATUS")
        cashier.set("mode", "MENU")
        launch()
        waitFor(tr("هذا الجهاز ليس «شاشة الطلبات» في الكاشير؛ غيّر نوعه من إعدادات المنيو المحلي."))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun promotionsShowOnAWideScreen() {
        client.pair("127.0.0.1", cashier.code, "STATUS")
        cashier.set("boardPromo", true)
        launch()
        waitFor("15.00 \u20c1")
        node("لاتيه").assertExists()
    }

    /** Tall enough for the whole settings dialog: a text field scrolled out of view never lets the test idle. */
    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land")
    fun settingsKeepTheHeaderSwitchChangeTheAddressAndRepair() {
        client.pair("127.0.0.1", cashier.code, "STATUS")
        cashier.set("boardHeader", JSONObject().put("command", "h1").put("visible", false))
        launch()
        pollUntil { prefs.getString("cashier_header_command", null) == "h1" }
        node(tr("الإعدادات")).performClick()
        rule.onNodeWithTag("display-hide-header").performClick()
        assertTrue(prefs.getBoolean("show_store_header", false))
        node(tr("إغلاق")).performClick()
        // The cashier still sends h1; a command id applies once, so the header stays.
        waitFor("Stub Coffee")
        val polls = cashier.requests.count { it == "/control" }
        pollUntil { cashier.requests.count { it == "/control" } > polls + 1 }
        node("Stub Coffee").assertExists()
        node(tr("الإعدادات")).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:8791")
        cashier.moveTo(8791)
        node(tr("حفظ العنوان")).performClick()
        waitFor(tr("تم تحديث العنوان"))
        assertEquals("127.0.0.1:8791", client.getHost())
        node(tr("ربط من جديد برمز آخر")).performClick()
        node(tr("تأكيد")).performClick()
        rule.onNodeWithTag("pair-connect").assertExists()
        assertFalse(client.paired)
    }

    @Test
    fun addressIsNotChangedToAnotherCashier() = runBlocking {
        client.pair("127.0.0.1", cashier.code, "STATUS")
        val host = mutableStateOf("127.0.0.1:8791")
        val message = mutableStateOf("")
        StubCashier(8791).use { applyHostChange(client, host, message) }
        assertNotEquals(tr("تم تحديث العنوان"), message.value)
        assertEquals("127.0.0.1:8787", client.getHost())
    }
}
