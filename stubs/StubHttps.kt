/*
 * Stand-in support, not project code: the HTTPS plumbing that the stub cashier and the stub update
 * service share. The key pair and self-signed certificate are made by the JDK's keytool; each
 * request is answered by a handler that returns a status and a body.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubResponse(val status: Int, val body: ByteArray, val type: String = "application/json")

fun json(status: Int, text: String) = StubResponse(status, text.toByteArray())

class StubHttps(
    keystore: File,
    name: String,
    subjectAltName: String,
    port: Int,
    private val handle: (method: String, path: String, token: String, body: String) -> StubResponse,
) : AutoCloseable {
    val certificate: X509Certificate
    private val tls: SSLContext
    private var server: HttpsServer

    init {
        if (!keystore.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=$name", "-ext", "SAN=$subjectAltName", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { output }
        }
        val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        certificate = store.getCertificate(name) as X509Certificate
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, PASSWORD.toCharArray()) }
        tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = listen(port)
    }

    /** Serves on another port of this machine, as a cashier that got a new address does. */
    fun moveTo(port: Int) {
        server.stop(0)
        server = listen(port)
    }

    private fun listen(port: Int): HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        start()
    }

    /** Lowercase hex SHA-256 of the certificate, the form a client pins. */
    val fingerprint: String
        get() = sha256(certificate.encoded)

    private fun answer(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
        val body = exchange.requestBody.readBytes().decodeToString()
        val response = runCatching { handle(exchange.requestMethod, exchange.requestURI.path, token, body) }
            .getOrElse { json(400, """{"error":${org.json.JSONObject.quote(it.message ?: "bad request")}}""") }
        exchange.responseHeaders.add("Content-Type", response.type)
        exchange.sendResponseHeaders(response.status, response.body.size.toLong().takeIf { it > 0 } ?: -1)
        if (response.body.isNotEmpty()) exchange.responseBody.write(response.body)
    }

    override fun close() = server.stop(0)

    companion object {
        const val PASSWORD = "changeit"

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
