/*
 * Tests ProductOptionsDialog with a size group, needed before confirming and allowing one choice,
 * and an extras group; the unit price is 1500 plus the picked choices' prices. It checks that
 * confirm stays disabled until a size is picked, that the shown price follows the picks, and that
 * cancel closes without a result.
 */
package sa.zalmetra.shared

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class ProductOptionsDialogTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * The size group takes flags true, false and the extras group false, true; the large size
     * costs 300 and the shot 250.
     */
    private val groups = listOf(
        ProductOptionGroup("size", "الحجم", "", true, false, listOf(
            ProductChoice("s", "صغير", "", 0, 0), ProductChoice("l", "كبير", "", 300, 0))),
        ProductOptionGroup("extra", "إضافات", "", false, true, listOf(ProductChoice("shot", "شوت", "", 250, 0))),
    )
    private var result: List<ProductChoice>? = null
    private var closed = false

    private fun show() = rule.setContent {
        // The price is built from 1500 plus the selected prices, then shown as a two-decimal
        // amount: 1500 + 250 becomes 17.50.
        ProductOptionsDialog("لاتيه", groups, unitPrice = { 1500 + it.sumOf(ProductChoice::price) },
            close = { closed = true }, confirm = { result = it })
    }

    /**
     * Requiring a click action picks the button, not a plain label with the same text.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    private fun pick(text: String) = button(text).performScrollTo().performClick()

    @Test
    fun requiredGroupBlocksConfirmAndThePriceFollowsThePicks() {
        show()
        button(tr("إضافة للسلة")).assertIsNotEnabled()
        rule.onNodeWithText(tr("اختر من {0}", "الحجم")).assertExists()
        pick("شوت")
        // The shot alone gives 1500 + 250 = 1750, shown as 17.50.
        rule.onNodeWithText("17.50 \u20c1").assertExists()
        pick("كبير")
        // Picking small after large replaces it in the single-choice group, so the price returns
        // to 1500 + 0 + 250 and is not 20.50.
        pick("صغير")
        rule.onNodeWithText("17.50 \u20c1").assertExists()
        button(tr("إضافة للسلة")).assertIsEnabled().performClick()
        // The result lists the size choice before the extra, in group order.
        assertEquals(listOf("s", "shot"), result!!.map { it.id })
    }

    @Test
    fun cancelReturnsNothing() {
        show()
        pick("كبير")
        // Cancel after a pick calls close and never confirm.
        button(tr("إلغاء")).performClick()
        assertTrue(closed)
        assertEquals(null, result)
    }
}
