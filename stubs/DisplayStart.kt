/*
 * The start, not a test: runs the display app the way its host does. Robolectric launches
 * DisplayActivity while the stub cashier listens on 127.0.0.1:8787; the run prints the stub's
 * pairing code and what the screen shows, as the Compose semantics tree.
 */
package stubs

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.display.DisplayActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DisplayStart {
    private val cashier = StubCashier()

    @get:Rule
    val rule = createAndroidComposeRule<DisplayActivity>()

    @After
    fun stop() = cashier.close()

    @Test
    fun start() {
        println("Stub cashier at 127.0.0.1:8787, pairing code ${cashier.code}")
        rule.waitForIdle()
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
    }
}
