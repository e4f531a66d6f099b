/*
 * Tests MenuClient against StubCashier on 127.0.0.1. It covers pairing in one step or in prepare
 * and commit, refusal of bad codes and addresses, control-state polling with its flags and stored
 * appearance, sending orders through a pending slot, reset acknowledgement, and revision-based
 * catalog and image refresh. It also checks changing host while the cashier stays pinned, and
 * forget. cashier.moveTo(port) makes the cashier listen on another port, so calls to the old host
 * fail with IOException; this is how the tests produce network failures.
 */
package sa.zalmetra.menu

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.shared.RemoteUpdateReception
import sa.zalmetra.shared.tr
import stubs.StubCashier

@RunWith(RobolectricTestRunner::class)
class MenuClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val cashier = StubCashier()
    private val client = MenuClient(context)
    private val appearance = context.getSharedPreferences("screen-appearance", Context.MODE_PRIVATE)

    @After
    fun stop() = cashier.close()

    /**
     * Builds one order line with quantityMilli 1000; the same id always gives the same string, so
     * it can be compared with client.pending.
     */
    private fun order(id: String, product: String = "latte") = JSONObject().put("id", id)
        .put("items", JSONArray().put(JSONObject().put("id", product).put("quantityMilli", 1000))).toString()

    /**
     * Any Exception type is accepted; only the message is compared.
     */
    private fun assertMessage(message: String, call: () -> Unit) =
        assertEquals(message, assertThrows(Exception::class.java, call).message)

    @Test
    fun pairsInOneStepAndKeepsControlFlags() {
        // The host is given without a port and stored with 8787; the third argument becomes
        // deviceMode.
        client.pair("127.0.0.1", cashier.code, "STATUS")
        assertEquals("127.0.0.1:8787", client.getHost())
        cashier.set("searchAllowed", true)
        cashier.set("updatesAllowed", true)
        cashier.set("appearance", JSONObject().put("primary", "#1E6B52").put("background", "#FFFFFF"))
        // One controlState call applies searchAllowed, updatesAllowed and the appearance row;
        // notesAllowed stays false because the cashier never set it.
        client.controlState()
        assertEquals("STATUS", client.deviceMode)
        assertTrue(client.searchAllowed)
        assertFalse(client.notesAllowed)
        assertTrue(RemoteUpdateReception.allowed(context))
        assertNotNull(appearance.getString("snapshot", null))
        // A row that does not decode is not kept, and a failed call withdraws the update permission.
        cashier.set("appearance", JSONObject().put("primary", "green"))
        client.controlState()
        assertTrue(appearance.getString("snapshot", null)!!.contains("#1E6B52"))
        cashier.moveTo(8790)
        // Moving the cashier away from 8787 makes the next poll fail.
        assertThrows(IOException::class.java) { client.controlState() }
        assertFalse(RemoteUpdateReception.allowed(context))
    }

    @Test
    fun pairsInPrepareAndCommit() {
        // With pairCommit set, the cashier pairs in two requests, and pair still finishes with the
        // client paired.
        cashier.pairCommit = 1
        client.pair("127.0.0.1", cashier.code)
        assertTrue(client.paired)
        assertEquals("MENU", client.controlState().getString("mode"))
    }

    @Test
    fun refusesWrongCodeShortCodeAndNonLocalAddress() {
        // Each digit is shifted by one modulo 10, for example 1239 becomes 2340, so every digit is
        // wrong but the length is still 10.
        val wrong = cashier.code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        assertMessage(tr("رمز الربط أو هوية الكاشير غير صحيحة")) { client.pair("127.0.0.1", wrong) }
        // A five-digit code is refused by its length, before any network call.
        assertMessage(tr("أدخل رمز الربط المكون من 10 أرقام")) { client.pair("127.0.0.1", "12345") }
        // A non-private IPv4 address and a host name are refused with different messages.
        assertMessage(tr("الربط متاح داخل الشبكة المحلية فقط")) { client.pair("203.0.113.7", cashier.code) }
        assertMessage(tr("أدخل عنوان IP المحلي للكاشير")) { client.pair("cashier.local", cashier.code) }
        // None of the refused attempts leaves the client paired.
        assertFalse(client.paired)
    }

    @Test
    fun sendKeepsTheOrderPendingUntilTheCashierEchoesIt() {
        client.pair("127.0.0.1", cashier.code)
        cashier.moveTo(8790)
        // The order stays in pending after the failed send, and a different order is refused until
        // that one is confirmed.
        assertThrows(IOException::class.java) { client.send(order("o1")) }
        assertEquals(order("o1"), client.pending)
        assertMessage(tr("يوجد طلب غير مؤكد؛ أكمل إرساله أولًا")) { client.send(order("o2")) }
        cashier.moveTo(8787)
        // Resending the same order after the cashier returns gets number 101, clears pending and
        // tracks o1.
        assertEquals(101, client.send(order("o1")).getInt("number"))
        assertNull(client.pending)
        assertEquals("o1", client.trackedOrder)
        client.boardSet("o1", "READY")
        // The board status set through boardSet is seen in the next control state's first board
        // row.
        val row = client.controlState().getJSONArray("board").getJSONObject(0)
        assertEquals("READY", row.getString("status"))
    }

    @Test
    fun rejectedOrderClearsPending() {
        client.pair("127.0.0.1", cashier.code)
        // A refused product raises RejectedOrder with the cashier's text, clears pending and
        // leaves no tracked order.
        val rejected = assertThrows(RejectedOrder::class.java) { client.send(order("o3", product = "cake")) }
        assertEquals("unknown product cake", rejected.message)
        assertNull(client.pending)
        assertEquals("", client.trackedOrder)
    }

    @Test
    fun controlReportsResetAndAcknowledges() {
        client.pair("127.0.0.1", cashier.code)
        cashier.set("reset", 7L)
        // control returns the cashier's reset version; recordReset keeps it with its result, and
        // the acknowledgement carries that result and an empty displayRequest.
        assertEquals(7L, client.control())
        client.recordReset(7L, "cleared")
        assertEquals(7L, client.resetVersion)
        assertEquals("cleared", client.resetResult)
        client.acknowledgeReset(7L, resetResult = client.resetResult)
        assertEquals("cleared", cashier.lastAck!!.getString("resetResult"))
        assertEquals("", cashier.lastAck!!.getString("displayRequest"))
    }

    @Test
    fun refreshFetchesImagesBackgroundsAndLogoOnlyWhenTheyChange() {
        client.pair("127.0.0.1", cashier.code)
        // The first refresh downloads every product photo, the logo and the hot category's
        // background; cold has none to fetch.
        client.refresh(categoryBackgrounds = true)
        assertTrue(listOf(client.photo("latte", 0), client.photo("latte", 1), client.photo("tea", 0)).all { it.exists() })
        assertTrue(client.categoryPhoto("hot").exists())
        assertFalse(client.categoryPhoto("cold").exists())
        assertTrue(client.logo().exists())
        assertEquals("Stub Coffee", client.cached()!!.getString("name"))
        cashier.requests.clear()
        // Nothing changed, so the second refresh requests only /catalog.
        client.refresh(categoryBackgrounds = true)
        assertEquals(listOf("/catalog"), cashier.requests)
        cashier.updateCatalog { it.getJSONArray("products").getJSONObject(1).put("imageRevision", "2") }
        cashier.requests.clear()
        // Raising tea's imageRevision refetches just that photo.
        client.refresh(categoryBackgrounds = true)
        assertEquals(listOf("/catalog", "/image/tea/0"), cashier.requests)
        // A changed photo whose download fails is not kept as if it were current.
        cashier.updateCatalog { it.getJSONArray("products").getJSONObject(1).put("imageRevision", "3") }
        // The lambda runs per product; moving the cashier when tea is reached makes tea's download
        // fail, so the next refresh fetches it again.
        client.refresh({ if (it.getString("id") == "tea") cashier.moveTo(8793); true })
        cashier.moveTo(8787)
        cashier.requests.clear()
        client.refresh()
        assertEquals(listOf("/catalog", "/image/tea/0"), cashier.requests)
    }

    @Test
    fun refreshKeepsToTheWantedImagesAndLimit() {
        client.pair("127.0.0.1", cashier.code)
        // Only products passing the promo filter are fetched, and maxImages = 1 stops after
        // latte's first photo.
        client.refresh({ it.optBoolean("promo") }, maxImages = 1)
        assertTrue(client.photo("latte", 0).exists())
        assertFalse(client.photo("latte", 1).exists())
        assertFalse(client.photo("tea", 0).exists())
    }

    @Test
    fun repairDuringRefreshWritesNothing() {
        client.pair("127.0.0.1", cashier.code)
        assertThrows(IllegalStateException::class.java) {
            // Pairing again inside the refresh callback makes refresh throw IllegalStateException,
            // and neither catalog, photo nor logo is written.
            client.refresh({ client.pair("127.0.0.1", cashier.code); true })
        }
        assertNull(client.cached())
        assertFalse(client.photo("latte", 0).exists())
        assertFalse(client.logo().exists())
    }

    @Test
    fun changeHostKeepsThePinnedCashier() {
        client.pair("127.0.0.1", cashier.code)
        // A different StubCashier on 8791 is refused, so the host stays at 8787.
        StubCashier(8791).use { assertThrows(Exception::class.java) { client.changeHost("127.0.0.1:8791") } }
        assertEquals("127.0.0.1:8787", client.getHost())
        cashier.moveTo(8792)
        // The same cashier at a new port is accepted, and polling works there.
        client.changeHost("127.0.0.1:8792")
        assertEquals("127.0.0.1:8792", client.getHost())
        assertEquals("MENU", client.controlState().getString("mode"))
    }

    @Test
    fun forgetClearsPairingAndCache() {
        client.pair("127.0.0.1", cashier.code)
        client.refresh()
        client.controlState()
        // forget drops the pairing, the cached catalog, the logo and the stored host.
        client.forget()
        assertFalse(client.paired)
        assertNull(client.cached())
        assertFalse(client.logo().exists())
        assertEquals("", client.getHost())
    }
}
