/*
 * Plain and Compose checks of shared helpers. They cover language switching and tr lookups, a scan
 * of the main sources for translation keys, ProductOptions encoding and selection, ServiceTypes,
 * cart-addition detection, wire-protocol and appearance decoding, the live theme, keep-screen-on,
 * the welcome and store controls, and page-rotation timing. The language choice is stored and read
 * again by AppLanguage.initialize, and the language test ends by switching back to Arabic.
 */
package sa.zalmetra.shared

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.menu.MenuScreenAwake
import sa.zalmetra.menu.MenuTheme
import sa.zalmetra.menu.PolicyListenerDisposable
import sa.zalmetra.menu.cashierCartHasAddedItem
import sa.zalmetra.menu.rotatePages

@RunWith(RobolectricTestRunner::class)
class SharedPiecesTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun languageButtonSwitchesTrAndTheChoiceSurvivesARestart() {
        AppLanguage.initialize(context)
        rule.setContent { Column { LanguageButton(); Text(tr("قيد التحضير")) } }
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Preparing").assertExists()
        // Calling initialize again reads the stored choice back, standing in for a restart.
        AppLanguage.initialize(context)
        assertTrue(AppLanguage.english)
        assertEquals("Latte", localizedName("لاتيه", "Latte"))
        // A blank English name falls back to the Arabic one.
        assertEquals("لاتيه", localizedName("لاتيه", " "))
        rule.onNodeWithText("العربية").performClick()
        rule.onNodeWithText("قيد التحضير").assertExists()
    }

    @Test
    fun trFillsPlaceholdersAndEveryPlainKeyHasEnglish() {
        assertEquals("Shift A", trInLanguage(true, "مناوبة {0}", "A"))
        // Missing arguments leave their placeholder as written, and a key without a translation is
        // returned unchanged.
        assertEquals("a of {2}", trInLanguage(false, "{0} of {2}", "a"))
        assertEquals("no entry", trInLanguage(true, "no entry"))
        // The regex captures the literal passed to tr, including both branches of an inline
        // if/else; literals holding quotes or backslashes are skipped.
        val call = Regex("""\btr\(\s*(?:if \([^)]*\) )?"([^"\\]*)"(?:\s*else\s*"([^"\\]*)")?""")
        // The path is relative to the working directory, which is expected to be the module root.
        val keys = File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { call.findAll(it.readText()) }.flatMap { it.groupValues.drop(1) }
            .filter { it.any { c -> c in '\u0600'..'\u06ff' } }.toSet()
        // More than 70 keys shows that the scan actually found the sources.
        assertTrue(keys.size > 70)
        assertEquals(emptySet<String>(), keys - englishStrings.keys)
    }

    @Test
    fun productOptionsRules() {
        val groups = ProductOptions.decode(
            """[{"id":"size","name":"الحجم","nameEn":"Size","required":true,"choices":[
                  {"id":"s","name":"صغير","price":0},{"id":"l","name":"كبير","price":300,"cost":100}]},
                {"id":"extra","name":"إضافات","multiple":true,"choices":[
                  {"id":"shot","name":"شوت","price":200},{"id":"milk","name":"حليب","price":100}]}]"""
        )
        // Encoding then decoding gives back equal groups.
        assertEquals(groups, ProductOptions.decode(ProductOptions.encode(groups)))
        // Without costs, the large choice's cost of 100 decodes as 0.
        assertEquals(0L, ProductOptions.decode(ProductOptions.encode(groups, includeCost = false))[0].choices[1].cost)
        ProductOptions.validate(groups)
        assertThrows(IllegalArgumentException::class.java) {
            // The copy keeps the choice ids s and l, and validate refuses it.
            ProductOptions.validate(groups + groups[0].copy(id = "size2"))
        }
        // The chosen ids come back in group and choice order, not input order: milk, shot, l gives
        // l, shot, milk.
        assertEquals(listOf("l", "shot", "milk"), ProductOptions.select(groups, listOf("milk", "shot", "l")).map { it.id })
        // A missing size, two sizes and an unknown id each fail with their own message.
        assertEquals(tr("اختر من {0}", "الحجم"), assertThrows(IllegalArgumentException::class.java) { ProductOptions.select(groups, listOf("shot")) }.message)
        assertEquals(tr("اختر خيارًا واحدًا من {0}", "الحجم"), assertThrows(IllegalArgumentException::class.java) { ProductOptions.select(groups, listOf("s", "l")) }.message)
        assertEquals(tr("تغيرت خيارات الصنف؛ أعد اختياره"), assertThrows(IllegalArgumentException::class.java) { ProductOptions.select(groups, listOf("s", "gone")) }.message)
        // key sorts the ids after a tilde; keyIds splits them back out and returns an empty list
        // when there is no tilde.
        assertEquals("p1~a,b", ProductOptions.key("p1", listOf("b", "a")))
        assertEquals(listOf("a", "b"), ProductOptions.keyIds("p1~a,b"))
        assertEquals(emptyList<String>(), ProductOptions.keyIds("p1"))
        assertEquals(listOf("x"), ProductOptions.ids(JSONArray().put("x")))
        // In English, a choice with an English name shows it and one without keeps its Arabic
        // name; the parts are joined with a bullet.
        assertEquals("كبير • Shot", ProductOptions.summary(listOf(groups[0].choices[1], groups[1].choices[0].copy(nameEn = "Shot")), english = true))
        // A required group always prompts; the extras group alone prompts only when the second
        // argument is true.
        assertTrue(ProductOptions.shouldPrompt(groups, false))
        assertFalse(ProductOptions.shouldPrompt(listOf(groups[1]), false))
        assertTrue(ProductOptions.shouldPrompt(listOf(groups[1]), true))
    }

    @Test
    fun serviceTypesReadValidateAndEncode() {
        // read returns four types; a given name is trimmed and a missing one gets the translated
        // default label.
        val read = ServiceTypes.read("""{"DINE_IN":{"name":" Hall ","enabled":false},"DELIVERY":{"enabled":true}}""")
        assertEquals(listOf(true, true, true, false), read.map { it.enabled })
        assertEquals("Hall", read[0].label)
        assertEquals(tr("سفري"), read[1].label)
        // Text that isn't JSON still yields all four types.
        assertEquals(4, ServiceTypes.read("not json").size)
        // validate returns the canonical encoding, the same as encoding the read result.
        assertEquals(ServiceTypes.encode(read), ServiceTypes.validate("""{"DINE_IN":{"name":"Hall"},"DELIVERY":{"enabled":true}}"""))
        // An unknown type, disabling TAKEAWAY and a name with a line break are each refused.
        assertThrows(IllegalArgumentException::class.java) { ServiceTypes.validate("""{"PICKUP":{}}""") }
        assertThrows(IllegalArgumentException::class.java) { ServiceTypes.validate("""{"TAKEAWAY":{"enabled":false}}""") }
        assertThrows(IllegalArgumentException::class.java) { ServiceTypes.validate("""{"DELIVERY":{"name":"a\nb"}}""") }
    }

    @Test
    fun cartAddedItemCountsOnlyIncreasesWithinASession() {
        fun cart(session: String, vararg items: Pair<String, Long>) = JSONObject().put("session", session)
            .put("items", JSONArray(items.map { JSONObject().put("key", it.first).put("quantityMilli", it.second) }))
        // A rise in quantity within a session counts as added and a fall does not; a new session
        // counts, and an emptied cart does not.
        assertTrue(cashierCartHasAddedItem(cart("s", "a" to 1000), cart("s", "a" to 2000)))
        assertFalse(cashierCartHasAddedItem(cart("s", "a" to 2000), cart("s", "a" to 1000)))
        assertTrue(cashierCartHasAddedItem(cart("s", "a" to 2000), cart("t", "a" to 1000)))
        assertFalse(cashierCartHasAddedItem(cart("s", "a" to 1000), cart("s")))
    }

    @Test
    fun wireProtocolAndAppearanceDecoding() {
        assertEquals("1.0", MenuWireProtocol.advertise(JSONObject(), "1.0").getString("appVersion"))
        // When the peer is required, a matching protocol field must be present; otherwise it may
        // be absent, but a wrong value such as 2 is still refused.
        MenuWireProtocol.requirePeer(JSONObject().put("protocol", MenuWireProtocol.PROTOCOL), true)
        MenuWireProtocol.requirePeer(JSONObject(), false)
        assertThrows(IllegalArgumentException::class.java) { MenuWireProtocol.requirePeer(JSONObject(), true) }
        assertThrows(IllegalArgumentException::class.java) { MenuWireProtocol.requirePeer(JSONObject().put("protocol", 2), false) }
        val row = JSONObject().put("primary", "#FFFFFF").put("background", "#000000").put("dark", true)
        // The style defaults to default, while an unknown style or an unexpected header field
        // makes decode return null.
        assertEquals("default", ScreenAppearance.decode(row)!!.style)
        assertEquals(null, ScreenAppearance.decode(JSONObject(row.toString()).put("style", "retro")))
        assertEquals(null, ScreenAppearance.decode(JSONObject(row.toString()).put("header", "red")))
    }

    @Test
    fun keptAppearanceRestylesMenuThemeLive() {
        val appearance = context.getSharedPreferences("screen-appearance", Context.MODE_PRIVATE)
        // One text node shows both the primary color and the current style, so one lookup checks
        // both.
        rule.setContent { MenuTheme { Text(MaterialTheme.colorScheme.primary.toString() + LocalScreenStyle.current) } }
        rule.onNodeWithText("default", substring = true).assertExists()
        // commit writes at once; the theme follows the preference and recomposes without a
        // restart.
        appearance.edit().putString("snapshot", """{"primary":"#FF0000","background":"#FFFFFF","style":"android15"}""").commit()
        rule.onNodeWithText("Color(1.0, 0.0, 0.0, 1.0, sRGB IEC61966-2.1)android15").assertExists()
    }

    @Test
    fun screenAwakeRestoresTheViewAndListenersAreRemoved() {
        val enabled = mutableStateOf(true)
        var view: android.view.View? = null
        // The effect sets keepScreenOn while it is composed and clears it when it leaves the
        // composition.
        rule.setContent { view = LocalView.current; if (enabled.value) MenuScreenAwake(true) }
        rule.waitForIdle()
        assertTrue(view!!.keepScreenOn)
        enabled.value = false
        rule.waitForIdle()
        assertFalse(view!!.keepScreenOn)
        val policy = context.getSharedPreferences("policy", Context.MODE_PRIVATE)
        var calls = 0
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> calls++ }
        policy.registerOnSharedPreferenceChangeListener(listener)
        // Disposing unregisters the listener, so the later edit calls it zero times.
        PolicyListenerDisposable(policy, listener).dispose()
        policy.edit().putBoolean("x", true).commit()
        assertEquals(0, calls)
    }

    @Test
    fun welcomeAndStoreControlShowTheirParts() {
        val compact = mutableStateOf(false)
        rule.setContent { Column { CompanionWelcome(CompanionKind.MENU, compact.value); PlayUpdatesControl(context) } }
        rule.onNodeWithText(CompanionKind.MENU.description).assertExists()
        // In compact mode the intro shows under its tag, without the description text.
        compact.value = true
        rule.onNodeWithTag("companion-intro-menu").assertExists()
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText(CompanionKind.MENU.description)).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText(tr("فتح Google Play")).performClick()
        // The store button opens the market listing for the display app.
        assertEquals("market://details?id=sa.zalmetra.display", shadowOf(context as android.app.Application).nextStartedActivity.data.toString())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun rotatePagesWrapsEverySixSeconds() = runTest {
        val page = mutableIntStateOf(0)
        val job = launch { rotatePages(3, page) }
        // With three pages changing every 6 seconds, 18_001 ms gives three steps 0→1→2→0; 6 more
        // seconds reaches page 1.
        advanceTimeBy(18_001)
        assertEquals(0, page.intValue)
        advanceTimeBy(6_000)
        assertEquals(1, page.intValue)
        // Cancels the rotation so that runTest does not wait on it.
        job.cancel()
    }
}
