/*
 * Compose and plain tests for shared companion pieces: the pairing help dialog with its three
 * steps, the privacy link opening a viewer, and the pure checks in CompanionUpdateRules.
 */
package sa.zalmetra.shared

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.menu.CompanionUpdateRules

@RunWith(RobolectricTestRunner::class)
class CompanionScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun pairingHelpShowsThreeStepsAndCloses() {
        rule.setContent { CompanionPairingHelp(CompanionKind.DISPLAY) }
        // The help opens from a tag that names the companion kind, and its close button removes
        // the dialog from the tree.
        rule.onNodeWithTag("companion-help-display").performClick()
        listOf("1", "2", "3").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("أدخل عنوان الكاشير ورمز الربط هنا، ثم اختر «ربط آمن».").assertExists()
        rule.onNodeWithTag("companion-help-close").performClick()
        rule.onNodeWithTag("companion-help-close").assertDoesNotExist()
    }

    @Test
    fun privacyLinkOpensAViewer() {
        rule.setContent { PrivacyPolicyLink() }
        rule.onNodeWithTag("privacy-policy-link").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The click starts an activity whose data is the policy address.
        assertEquals("https://vendor.example/privacy", shadowOf(app).nextStartedActivity.data.toString())
    }

    @Test
    fun updateRulesTrustOnlyTheVendorsApkFiles() {
        // Each refused address differs from the accepted one in a single part: the scheme, the
        // port, the host, a query, or the file extension.
        assertTrue(CompanionUpdateRules.trusted("https://api.pos-vendor.example/api/client/files/android/display-21.apk"))
        listOf(
            "http://api.pos-vendor.example/api/client/files/android/display-21.apk",
            "https://api.pos-vendor.example:8443/api/client/files/android/display-21.apk",
            "https://mirror.example/api/client/files/android/display-21.apk",
            "https://api.pos-vendor.example/api/client/files/android/display-21.apk?v=2",
            "https://api.pos-vendor.example/api/client/files/android/display-21.zip",
        ).forEach { assertFalse(it, CompanionUpdateRules.trusted(it)) }
        // Two empty signer sets are not treated as the same signer.
        assertFalse(CompanionUpdateRules.sameSigner(emptySet(), emptySet()))
        // A pending order makes the register busy even when the cart is empty.
        assertFalse(CompanionUpdateRules.idle(cartEmpty = true, pending = true, sending = false))
        // app takes the last part of the package name.
        assertEquals("display", CompanionUpdateRules.app("sa.zalmetra.display"))
    }
}
