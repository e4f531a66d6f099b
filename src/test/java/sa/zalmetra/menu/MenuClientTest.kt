package sa.zalmetra.menu

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubCashier

@RunWith(RobolectricTestRunner::class)
class MenuClientTest {
    private val cashier = StubCashier()
    private val client = MenuClient(ApplicationProvider.getApplicationContext())

    @After fun stop() = cashier.close()

    @Test fun pairsInOneStep() {
        client.pair("127.0.0.1", cashier.code, "STATUS")
        assertTrue(client.paired)
        assertEquals("127.0.0.1:8787", client.getHost())
        assertEquals("STATUS", client.controlState().getString("mode"))
    }
}
