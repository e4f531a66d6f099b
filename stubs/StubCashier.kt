/*
 * Stand-in for the cashier, the point-of-sale server that the display pairs with; not project
 * code. It serves HTTPS on 127.0.0.1 with a self-signed certificate that keytool makes when it
 * starts, draws a fresh random 10-digit pairing code, and answers each endpoint that MenuClient
 * calls from its own state and the request: pairing (one step, or prepare + commit as pairCommit
 * chooses), /control and its acknowledgement, the catalog and its images, orders and the board.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.shared.PairingProof

/**
 * Every request goes through handle, which holds the instance lock and records the path before
 * routing it. The three pairing paths are checked before the token test, and every other path
 * answers 401 unless its bearer token was added to tokens by /pair or /pair/commit. When
 * pairCommit is 1 or more, /pair/prepare stores the new token under the request's pairAttempt, and
 * /pair/commit accepts only a bearer equal to that stored token. /control reports the
 * catalogVersion that updateCatalog raises, along with every order whose status is not DONE.
 */
class StubCashier(port: Int = 8787, var pairCommit: Int = 0) : AutoCloseable {
    private val random = SecureRandom()
    val code = (1..10).map { random.nextInt(10) }.joinToString("")
    /** Every path asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()
    var lastAck: JSONObject? = null
        private set

    private val tokens = mutableSetOf<String>()
    private val prepared = mutableMapOf<String, String>()
    private val control = JSONObject()
        .put("mode", "MENU").put("updatesAllowed", false).put("searchAllowed", false)
        .put("notesAllowed", false).put("reset", 0L).put("boardPromo", false)
        .put("boardSplit", "ORDERS").put("boardSound", true)
    private var catalogVersion = 1
    private val catalog = JSONObject(
        """{"name":"Stub Coffee","businessNumber":"300000000000003","headerColor":${0xFF1E6B52.toInt()},"logo":"1",
           "showPromoPrice":true,"showPromoName":true,"showPromoBilingual":false,
           "products":[
             {"id":"latte","name":"لاتيه","nameEn":"Latte","price":1500,"images":2,"imageRevision":"1","promo":true,"promoImageIndices":[0,1]},
             {"id":"tea","name":"شاي","nameEn":"Tea","price":500,"images":1,"imageRevision":"1","promo":false}],
           "categories":[
             {"id":"hot","name":"مشروبات ساخنة","background":"CUSTOM","backgroundRevision":"1"},
             {"id":"cold","name":"مشروبات باردة","background":"NONE"}]}"""
    )
    private val orders = LinkedHashMap<String, JSONObject>()
    private val bodies = mutableMapOf<String, String>()
    private var nextNumber = 101

    private val https = StubHttps(
        File.createTempFile("stub-cashier", ".p12").apply { delete() },
        "cashier", "ip:127.0.0.1", port, ::handle,
    )
    val fingerprint = https.fingerprint

    /** Sets one /control field, such as mode, labels, appearance or boardHeader. */
    fun set(key: String, value: Any?) = synchronized(this) { control.put(key, value) }

    /** Changes the catalog and announces a new catalog version. */
    fun updateCatalog(change: (JSONObject) -> Unit) = synchronized(this) {
        change(catalog)
        catalogVersion++
    }

    fun moveTo(port: Int) = https.moveTo(port)

    override fun close() = https.close()

    @Synchronized
    private fun handle(method: String, path: String, token: String, body: String): StubResponse {
        requests += path
        val request = if (body.isBlank()) JSONObject() else JSONObject(body)
        when (path) {
            "/pair-proof" -> {
                val salt = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                val proof = PairingProof.hex(PairingProof.derive(code, salt, fingerprint))
                return ok(JSONObject().put("salt", salt).put("proof", proof).put("pairCommit", pairCommit).put("protocol", 1))
            }
            "/pair", "/pair/prepare" -> {
                if (request.optString("pin") != code) return error(403, "wrong pairing code")
                if (request.optInt("protocol") != 1) return error(400, "unsupported protocol")
                if ((path == "/pair/prepare") != (pairCommit >= 1)) return error(404, "use the other pairing step")
                val issued = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                if (path == "/pair") tokens += issued else prepared[request.getString("pairAttempt")] = issued
                control.put("mode", request.optString("kind", "MENU"))
                return ok(JSONObject().put("token", issued).put("fingerprint", fingerprint))
            }
            "/pair/commit" -> {
                if (prepared[request.optString("pairAttempt")] != token) return error(401, "unknown pairing attempt")
                prepared.remove(request.optString("pairAttempt"))
                tokens += token
                return ok(JSONObject().put("ok", true).put("fingerprint", fingerprint))
            }
        }
        if (token !in tokens) return error(401, "this device is not paired")
        val parts = path.split("/")
        return when {
            path == "/control" -> ok(
                JSONObject(control.toString()).put("protocol", 1).put("catalog", catalogVersion.toString())
                    .put("board", JSONArray(orders.values.filter { it.getString("status") != "DONE" }))
            )
            path == "/control/ack" -> { lastAck = request; ok(JSONObject().put("ok", true)) }
            path == "/catalog" -> ok(catalog)
            path == "/logo" && catalog.optString("logo").isNotEmpty() -> image("logo:" + catalog.optString("logo"))
            parts.size == 4 && parts[1] == "image" -> {
                val product = products().firstOrNull { it.getString("id") == parts[2] }
                val index = parts[3].toIntOrNull() ?: -1
                if (product == null || index !in 0 until product.optInt("images")) error(404, "no such image")
                else image("${parts[2]}/$index/${product.optString("imageRevision")}")
            }
            parts.size == 3 && parts[1] == "category-image" -> {
                val category = catalog.optJSONArray("categories")?.let { a -> (0 until a.length()).map(a::getJSONObject) }
                    ?.firstOrNull { it.getString("id") == parts[2] && it.optString("background") == "CUSTOM" }
                if (category == null) error(404, "no such background")
                else image("category:${parts[2]}/${category.optString("backgroundRevision")}")
            }
            path == "/orders" && method == "POST" -> order(request, body)
            path == "/board" && method == "POST" -> {
                val order = orders[request.optString("id")] ?: return error(404, "no such order")
                val status = request.optString("status")
                if (status !in setOf("PREPARING", "READY", "DONE")) return error(400, "unknown status")
                order.put("status", status)
                ok(JSONObject().put("ok", true))
            }
            else -> error(404, "not found")
        }
    }

    /**
     * An order needs an id and at least one item of a catalog product with a positive quantity.
     * The same order sent again gets the same answer; another order under a known id is refused.
     */
    private fun order(request: JSONObject, body: String): StubResponse {
        val id = request.optString("id")
        if (id.isBlank()) return error(400, "the order has no id")
        orders[id]?.let { known ->
            return if (bodies[id] == body) ok(known) else error(409, "another order has this id")
        }
        val items = request.optJSONArray("items") ?: JSONArray()
        val ids = products().map { it.getString("id") }
        if (items.length() == 0) return error(400, "the order has no items")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (item.optString("id") !in ids) return error(400, "unknown product ${item.optString("id")}")
            if (item.optLong("quantityMilli") <= 0) return error(400, "quantity must be positive")
        }
        val row = JSONObject().put("id", id).put("number", nextNumber++).put("status", "PREPARING")
            .put("tag", request.optString("tag"))
        orders[id] = row
        bodies[id] = body
        return ok(row)
    }

    private fun products() = catalog.getJSONArray("products").let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun ok(value: JSONObject) = json(200, value.toString())

    private fun error(status: Int, message: String) = json(status, JSONObject().put("error", message).toString())

    /** A small PNG whose colour follows what it shows, so a new revision is a new picture. */
    private fun image(seed: String): StubResponse {
        val picture = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = Color(seed.hashCode() and 0xFFFFFF); fillRect(0, 0, 48, 48); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        return StubResponse(200, bytes, "image/png")
    }
}
