/*
 * Keeps a device paired with a cashier server on the local network. It fetches control state, the
 * catalog, images and the logo, and it sends orders. Pairing, connection and cache state live in
 * the "pairing" preferences and the menu-cache directory. Every network call first snapshots the
 * root, token and fingerprint triple. Before it persists anything, it checks under pairingLock
 * that the triple is unchanged, so a re-pair or forget that happens mid-request makes the stale
 * result fail with an error instead of being written. All HTTPS calls go through request, which
 * pins the server's leaf certificate by its SHA-256 fingerprint.
 */
package sa.zalmetra.menu

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject
import sa.zalmetra.shared.MenuWireProtocol
import sa.zalmetra.shared.PairingProof
import sa.zalmetra.shared.RemoteUpdateReception
import sa.zalmetra.shared.ScreenAppearance
import sa.zalmetra.shared.tr

class MenuClient(private val context: Context) {
    private val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)
    private val cache = File(context.filesDir, "menu-cache").apply { mkdirs() }

    /**
     * The lock sits in the companion object, so every MenuClient instance in the process
     * serializes on the same monitor, not just this one.
     */
    private companion object { val pairingLock = Any() }

    /**
     * This triple is the connection identity. A pair, forget or host change alters it, and the
     * callers compare a snapshot taken before network work with the current value taken after.
     */
    private fun connectionIdentity(): List<String?> = listOf(
        prefs.getString("root", null),
        prefs.getString("token", null),
        prefs.getString("fingerprint", null)
    )

    val deviceMode: String
        get() = prefs.getString("device-mode", "MENU") ?: ""

    val searchAllowed: Boolean
        get() = prefs.getBoolean("search-allowed", false)

    val notesAllowed: Boolean
        get() = prefs.getBoolean("notes-allowed", false)

    /**
     * Only the presence of a token counts here; root and fingerprint are not checked.
     */
    val paired: Boolean
        get() = prefs.getString("token", null) != null

    var pending: String?
        get() = prefs.getString("pending-order", null)
        set(value) {
            synchronized(pairingLock) {
                // Uses commit rather than apply, so the unconfirmed order is on disk before any
                // network send; check throws if the write fails.
                check(prefs.edit().putString("pending-order", value).commit())
            }
        }

    var resetVersion: Long
        get() = prefs.getLong("reset", 0L)
        set(value) {
            check(prefs.edit().putLong("reset", value).commit())
        }

    /**
     * Both keys go in one commit, so the version and its result are never stored apart.
     */
    fun recordReset(version: Long, result: String) = check(
        prefs.edit().putLong("reset", version).putString("reset-result", result).commit()
    )

    val resetResult: String
        get() = prefs.getString("reset-result", "") ?: ""

    var catalogVersion: String
        get() = prefs.getString("catalog-version", "") ?: ""
        set(value) { prefs.edit().putString("catalog-version", value).apply() }

    /**
     * getLong throws if the response has no "reset" field.
     */
    fun control(): Long = controlState().getLong("reset")

    fun controlState(): JSONObject {
        // The snapshot is taken under the lock but the fetch runs outside it, so other calls are
        // not blocked during network I/O.
        val sessionAtStart = synchronized(pairingLock) { connectionIdentity() }
        return try {
            val body = fetch(sessionAtStart, "/control")
            val response = JSONObject(String(body, Charsets.UTF_8))
            MenuWireProtocol.requirePeer(response, true)
            synchronized(pairingLock) {
                // If pairing changed while /control was in flight, the response belongs to the old
                // cashier and nothing from it is applied.
                check(connectionIdentity() == sessionAtStart) {
                    tr("تغير الاقتران؛ حاول الاتصال مجددًا")
                }
                RemoteUpdateReception.receive(
                    context,
                    response.optBoolean("updatesAllowed", false)
                )
                val newSearchAllowed = response.optBoolean("searchAllowed", false)
                val newNotesAllowed = response.optBoolean("notesAllowed", false)
                // Commits only on change, so repeated polls with the same flags do not rewrite
                // preferences.
                if (newSearchAllowed != searchAllowed || newNotesAllowed != notesAllowed) {
                    check(prefs.edit()
                        .putBoolean("search-allowed", newSearchAllowed)
                        .putBoolean("notes-allowed", newNotesAllowed)
                        .commit())
                }
                val newMode = response.optString("mode", "MENU")
                if (deviceMode != newMode) {
                    check(prefs.edit().putString("device-mode", newMode).commit())
                }
                response.optJSONObject("appearance")?.let(::cacheAppearance)
            }
            response
        } catch (error: Exception) {
            // Any failure, including the identity check above, first calls receive with false and
            // then rethrows the original error.
            RemoteUpdateReception.receive(context, false)
            throw error
        }
    }

    /**
     * A row is stored only if ScreenAppearance.decode accepts it, and it is written only when its
     * JSON text differs from the stored snapshot.
     */
    internal fun cacheAppearance(row: JSONObject) {
        if (ScreenAppearance.decode(row) != null) {
            val appearancePrefs = context.getSharedPreferences("screen-appearance", Context.MODE_PRIVATE)
            val encoded = row.toString()
            if (appearancePrefs.getString("snapshot", null) != encoded) {
                check(appearancePrefs.edit().putString("snapshot", encoded).commit())
            }
        }
    }

    fun boardSet(id: String, status: String) {
        api("/board", JSONObject().put("id", id).put("status", status).toString())
    }

    /**
     * The empty-string defaults are still sent as fields, so the server always receives all four
     * keys.
     */
    fun acknowledgeReset(
        version: Long,
        displayRequest: String = "",
        displayResult: String = "",
        resetResult: String = "",
    ) {
        api("/control/ack", JSONObject()
            .put("reset", version)
            .put("displayRequest", displayRequest)
            .put("displayResult", displayResult)
            .put("resetResult", resetResult)
            .toString())
    }

    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keep-screen-on", false)
        set(value) { prefs.edit().putBoolean("keep-screen-on", value).apply() }

    fun cached(): JSONObject? {
        // The default is true, so when the flag was never written the file is still tried. pair
        // sets the flag to false, so this returns null until refresh writes a new catalog. A
        // missing or unparsable file also gives null.
        if (!prefs.getBoolean("catalog-valid", true)) return null
        return runCatching { JSONObject(File(cache, "catalog.json").readText()) }.getOrNull()
    }

    fun logo(): File = File(cache, "company-logo.png")

    fun photo(id: String, index: Int): File {
        // The file name is the 64-hex-character SHA-256 of the id plus the index, for example
        // "<hash>-2.jpg", so any id string yields a fixed-form name.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(id.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(cache, "$digest-$index.jpg")
    }

    /**
     * The prefix gives category backgrounds their own hash space, apart from product photos with
     * the same id.
     */
    fun categoryPhoto(id: String): File = photo("category-background:$id", 0)

    private fun write(file: File, bytes: ByteArray) {
        // AtomicFile writes to a side file and swaps it in on finishWrite, so readers see either
        // the old image or the complete new one. failWrite discards the partial output.
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        try {
            output.write(bytes)
            atomicFile.finishWrite(output)
        } catch (failure: Exception) {
            atomicFile.failWrite(output)
            throw failure
        }
    }

    fun pair(host: String, code: String, kind: String = "MENU", discardPending: String? = null, expectedFingerprint: String? = null) {
        // Pairing may start only when no order is pending, or when the pending order is the one
        // the caller explicitly agrees to discard.
        val start = synchronized(pairingLock) {
            check(pending == null || pending == discardPending) {
                tr("يوجد طلب غير مؤكد؛ أكمل إرساله أولًا")
            }
            pending to connectionIdentity()
        }
        require(host.matches(Regex("[0-9.]+(:[0-9]{1,5})?"))) {
            tr("أدخل عنوان IP المحلي للكاشير")
        }
        val address = InetAddress.getByName(host.substringBefore(":"))
        // Site-local, loopback or link-local addresses only, so pairing stays on the local
        // network.
        require(address.isSiteLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress) {
            tr("الربط متاح داخل الشبكة المحلية فقط")
        }
        val candidateCode = code.trim()
        require(candidateCode.matches(Regex("[0-9]{10}"))) {
            tr("أدخل رمز الربط المكون من 10 أرقام")
        }
        val root = "https://" + host + (if (host.contains(":")) "" else ":8787")
        expectedFingerprint?.let {
            require(it.matches(Regex("[a-f0-9]{64}")))
        }
        val (pairingPending, startSession) = start
        // The binding hashes the pending order and the current identity, joined by NUL characters.
        // A stored candidate is reused only if the device state is exactly as it was when the
        // candidate was prepared.
        val pairingBinding = "${pairingPending ?: ""}\u0000${startSession.joinToString("\u0000")}".sha256Hex()
        val codeHash = candidateCode.sha256Hex()
        // A stored candidate means an earlier attempt finished prepare but maybe not commit. If
        // the same root, code, kind and binding are used again, the flow skips straight to commit
        // with the token it already has.
        val candidate = runCatching {
            JSONObject(prefs.getString("pair-candidate", null) ?: "")
        }.getOrNull()?.takeIf {
            it.optString("root") == root &&
                it.optString("codeHash") == codeHash &&
                it.optString("kind") == kind &&
                it.optString("binding") == pairingBinding
        }
        val (token, certificateFingerprint) = candidate?.let {
            pairCommit(expectedFingerprint, root, start, it)
        } ?: run {
        var proofCertificate = ""
        val proofStarted = SystemClock.elapsedRealtime()
        // This is the bootstrap call, with empty token and fingerprint. The server's certificate
        // cannot be pinned yet, so its fingerprint is captured here and proved below instead.
        val proofBody = request(root, "/pair-proof", "", "", null) { certificate ->
            proofCertificate = certificate
        }
        val proof = JSONObject(String(proofBody, Charsets.UTF_8))
        if (expectedFingerprint != null) {
            require(proofCertificate == expectedFingerprint) {
                tr("رمزQRلا يطابق هوية الكاشير")
            }
        }
        // Both sides derive the proof from the code, the server salt and the certificate
        // fingerprint. A match shows the server knows the code and is the holder of the
        // certificate seen during the TLS handshake. MessageDigest.isEqual compares without early
        // exit.
        val expectedProof = PairingProof.derive(
            candidateCode,
            proof.getString("salt"),
            proofCertificate,
        )
        val actualProof = proof.getString("proof")
        require(actualProof.matches(Regex("[a-f0-9]{64}")))
        // Converts hex pairs to bytes, for example "0aff" becomes [10, -1]. The regex above
        // guarantees an even count of valid digits.
        val actualProofBytes = actualProof.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        require(MessageDigest.isEqual(expectedProof, actualProofBytes)) {
            tr("رمز الربط أو هوية الكاشير غير صحيحة")
        }
        MenuWireProtocol.requirePeer(proof, true)
        // The two-minute window is measured with elapsedRealtime, so wall-clock changes do not
        // affect it.
        require(SystemClock.elapsedRealtime() - proofStarted < 2 * 60_000L) {
            tr("انتهت مهلة الربط؛ حاول برمز جديد")
        }
        // A pairCommit of 1 or more selects the two-phase flow: prepare issues a token, then
        // commit confirms it. Otherwise, /pair returns the final token in one step.
        val prepares = proof.optInt("pairCommit") >= 1
        // The attempt id ties a prepare to its commit, including a commit retried from the stored
        // candidate.
        val pairAttempt = UUID.randomUUID().toString()
        val pairBody = JSONObject()
            .put("pin", candidateCode)
            .put("name", Build.MODEL)
            .put("kind", kind)
            .let {
                MenuWireProtocol.advertise(
                    it,
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "",
                )
            }
            .apply { if (prepares) put("pairAttempt", pairAttempt) }
        // From here on, requests are pinned to the certificate the proof was verified against.
        val pairResponse = request(
            root,
            if (prepares) "/pair/prepare" else "/pair",
            "",
            certificateFingerprint = proofCertificate,
            body = pairBody.toString(),
        )
        val issuedByProof = JSONObject(String(pairResponse, Charsets.UTF_8))
        require(issuedByProof.getString("fingerprint") == proofCertificate)
        if (prepares) {
            // The check runs once before building the candidate and again under the lock while
            // saving it, so a candidate is never stored for a state that changed in between.
            pairUnchanged(start)
            val preparedCandidate = JSONObject()
                .put("root", root)
                .put("codeHash", codeHash)
                .put("kind", kind)
                .put("binding", pairingBinding)
                .put("fingerprint", proofCertificate)
                .put("token", issuedByProof.getString("token"))
                .put("pairAttempt", pairAttempt)
            synchronized(pairingLock) {
                pairUnchanged(start)
                check(prefs.edit().putString("pair-candidate", preparedCandidate.toString()).commit())
            }
            pairCommit(expectedFingerprint, root, start, preparedCandidate)
        } else {
            issuedByProof.getString("token") to proofCertificate
        }
        }
        // The final switch happens under the lock and in one commit. It sets the new identity,
        // resets flags and the reset version to defaults, marks the catalog invalid, and drops the
        // pending order, tracked order, logo revision and candidate. Cached files from the
        // previous cashier are then deleted.
        synchronized(pairingLock) {
            check(pending == start.first && connectionIdentity() == start.second) {
                tr("تغير الطلب أو الاتصال أثناء الاقتران؛ حاول مجددًا")
            }
            check(
                prefs.edit()
                    .putString("root", root).putString("fingerprint", certificateFingerprint)
                    .putString("token", token)
                    .putString("pairing-generation", UUID.randomUUID().toString())
                    .putBoolean("catalog-valid", false).putBoolean("search-allowed", false)
                    .putBoolean("notes-allowed", false).putLong("reset", 0)
                    .putString("device-mode", if (kind == "STATUS") "STATUS" else "MENU")
                    .remove("pending-order").remove("tracked-order").remove("catalog-version")
                    .remove("logo-revision")
                    .remove("reset-result")
                    .remove("pair-candidate")
                    .commit()
            )
            cache.listFiles()?.forEach { it.delete() }
        }
    }

    /**
     * Returns lowercase hex, 64 characters for any input, matching the fingerprint format that the
     * other checks expect.
     */
    private fun String.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }

    private fun pairUnchanged(start: Pair<String?, List<String?>>) = synchronized(pairingLock) {
        check(pending == start.first && connectionIdentity() == start.second) {
            tr("تغير الطلب أو الاتصال أثناء الاقتران؛ حاول مجددًا")
        }
    }

    /**
     * Sends the stored attempt id with the prepared token and requires the server to report ok and
     * echo the same fingerprint. The identity is rechecked first, so a commit is never sent for a
     * stale state.
     */
    private fun pairCommit(
        expectedFingerprint: String?,
        root: String,
        start: Pair<String?, List<String?>>,
        candidate: JSONObject,
    ): Pair<String, String> {
        val fingerprint = candidate.getString("fingerprint")
        val token = candidate.getString("token")
        if (expectedFingerprint != null) {
            require(expectedFingerprint == fingerprint) { tr("رمزQRلا يطابق هوية الكاشير") }
        }
        pairUnchanged(start)
        val response = request(
            root,
            "/pair/commit",
            token,
            fingerprint,
            JSONObject().put("pairAttempt", candidate.getString("pairAttempt")).toString(),
        )
        val result = JSONObject(String(response, Charsets.UTF_8))
        require(result.optBoolean("ok") && result.getString("fingerprint") == fingerprint) {
            tr("لم يؤكد الكاشير إكمال الاقتران")
        }
        return token to fingerprint
    }

    /**
     * Returns "" when unpaired, and "host:port" otherwise, because pair always stores the port.
     */
    fun getHost(): String = (prefs.getString("root", "") ?: "").removePrefix("https://")

    /**
     * Clears both preference files and the cache under the lock. Any in-flight call then fails its
     * identity check and does not write back.
     */
    fun forget() = synchronized(pairingLock) {
        check(prefs.edit().clear().commit())
        check(context.getSharedPreferences("screen-appearance", Context.MODE_PRIVATE).edit().clear().commit())
        cache.listFiles()?.forEach { it.delete() }
    }

    /**
     * The new root is tried with /control, using the existing token and pinned fingerprint, before
     * it is saved. A cashier that cannot answer with that identity leaves the stored root
     * untouched. It throws when there is no stored fingerprint.
     */
    fun changeHost(host: String) {
        require(host.matches(Regex("[0-9.]+(:[0-9]{1,5})?"))) {
            tr("أدخل عنوان IP المحلي للكاشير")
        }
        val address = InetAddress.getByName(host.substringBefore(":"))
        require(address.isSiteLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress)
        val root = "https://" + host + (if (host.contains(":")) "" else ":8787")
        val session = synchronized(pairingLock) { connectionIdentity() }
        val token = session[1] ?: ""
        val fingerprint = requireNotNull(session[2])
        val body = request(root, "/control", token, fingerprint, null)
        val response = JSONObject(String(body, Charsets.UTF_8))
        MenuWireProtocol.requirePeer(response, true)
        RemoteUpdateReception.receive(context, response.optBoolean("updatesAllowed", false))
        // A forget or re-pair while /control was in flight keeps its own root.
        refreshUpdateCache(session) { check(prefs.edit().putString("root", root).commit()) }
    }

    private fun api(path: String, body: String? = null): ByteArray = fetch(
        synchronized(pairingLock) { connectionIdentity() },
        path,
        body,
    )

    /**
     * Root and fingerprint must be present. A missing token becomes an empty string, which request
     * still sends as a Bearer header.
     */
    private fun fetch(session: List<String?>, path: String, body: String? = null): ByteArray =
        request(requireNotNull(session[0]), path, session[1] ?: "", requireNotNull(session[2]), body)

    fun refresh(
        wantImages: (JSONObject) -> Boolean = { true },
        maxImages: Int = 6,
        imageIndices: ((JSONObject) -> List<Int>)? = null,
        categoryBackgrounds: Boolean = false,
    ): JSONObject {
        // The identity and the previous catalog are read together, so the revision comparisons
        // below use the catalog from the same pairing.
        val session = synchronized(pairingLock) { connectionIdentity() to cached() }
        val beforeRevisions = session.second?.optJSONArray("products")?.let { products ->
            (0 until products.length()).associate {
                val product = products.getJSONObject(it)
                product.getString("id") to product.optString("imageRevision")
            }
        } ?: emptyMap()
        val catalog = JSONObject(String(fetch(session.first, "/catalog"), Charsets.UTF_8))
        val products = catalog.getJSONArray("products")
        for (index in 0 until products.length()) {
            val product = products.getJSONObject(index)
            if (wantImages(product)) {
                // The server count is clamped to 0..6, and requested indices outside it are
                // dropped. For example, images=9 with maxImages=3 and no imageIndices gives
                // indices 0..5, then take(3) gives 0, 1, 2.
                val count = product.getInt("images").coerceIn(0, 6)
                val indices = (imageIndices?.invoke(product) ?: (0 until count).toList())
                    .filter { it in 0 until count }
                for (imageIndex in indices.distinct().take(maxImages.coerceIn(0, 6))) {
                    val id = product.getString("id")
                    // A download is skipped only when the file exists and a non-blank revision
                    // matches the previous catalog's revision for that id. A blank revision always
                    // triggers a fetch.
                    if (photo(id, imageIndex).exists() &&
                        product.optString("imageRevision").isNotBlank() &&
                        beforeRevisions[id] == product.optString("imageRevision")
                    ) continue
                    // An outdated photo is deleted before the download, so a failed fetch leaves no
                    // photo rather than one that the stored revision would keep from then on.
                    if (product.optString("imageRevision").isNotBlank()) {
                        refreshUpdateCache(session.first) { photo(id, imageIndex).delete() }
                    }
                    // A failed image download does not stop the refresh. An identity change here
                    // is swallowed too, but the catalog write at the end still throws.
                    runCatching {
                        val image = fetch(session.first, "/image/$id/$imageIndex")
                        refreshUpdateCache(session.first) { write(photo(id, imageIndex), image) }
                    }
                }
            }
        }
        if (categoryBackgrounds) {
            val beforeCategories = session.second?.optJSONArray("categories")?.let { categories ->
                (0 until categories.length()).associate {
                    val category = categories.getJSONObject(it)
                    category.getString("id") to category.optString("backgroundRevision")
                }
            } ?: emptyMap()
            catalog.optJSONArray("categories")?.let { categories ->
                for (index in 0 until categories.length()) {
                    val category = categories.getJSONObject(index)
                    val id = category.getString("id")
                    val cached = categoryPhoto(id)
                    val remoteRevision = category.optString("backgroundRevision")
                    // A category that is not CUSTOM loses any stored background.
                    if (category.optString("background") != "CUSTOM") {
                        refreshUpdateCache(session.first) { cached.delete() }
                    } else if (remoteRevision.isNotBlank() && (!cached.exists() || beforeCategories[id] != remoteRevision)) {
                        // The old file is deleted before the download, so a failed fetch leaves no
                        // background rather than an outdated one.
                        refreshUpdateCache(session.first) { cached.delete() }
                        runCatching {
                            val image = fetch(session.first, "/category-image/$id")
                            refreshUpdateCache(session.first) { write(cached, image) }
                        }
                    }
                }
            }
        }
        val remoteLogo = catalog.optString("logo")
        // An empty logo field removes the cached logo. Otherwise the logo is fetched when the file
        // is missing or the stored revision differs, and the revision is saved only after the
        // write succeeds.
        if (remoteLogo.isEmpty()) {
            refreshUpdateCache(session.first) { logo().delete() }
        } else if (!logo().exists() || prefs.getString("logo-revision", "") != remoteLogo) {
            runCatching {
                val image = fetch(session.first, "/logo")
                refreshUpdateCache(session.first) {
                    write(logo(), image)
                    prefs.edit().putString("logo-revision", remoteLogo).apply()
                }
            }
        }
        // The catalog is written last and marked valid only if the identity still matches. After a
        // mid-refresh re-pair, this throws and cached() keeps returning null.
        refreshUpdateCache(session.first) {
            write(File(cache, "catalog.json"), catalog.toString().toByteArray())
            check(prefs.edit().putBoolean("catalog-valid", true).commit())
        }
        return catalog
    }

    /**
     * The check and the update run inside one lock hold, so forget or pair cannot slip in between
     * them.
     */
    private fun refreshUpdateCache(session: List<String?>, update: () -> Unit) = synchronized(pairingLock) {
        check(connectionIdentity() == session) {
            tr("تغير الاقتران؛ حاول الاتصال مجددًا")
        }
        update()
    }

    val trackedOrder: String
        get() = prefs.getString("tracked-order", "") ?: ""

    fun send(body: String): JSONObject {
        val session = synchronized(pairingLock) {
            // The same body may be resent after a failed attempt, but a different order is refused
            // while one is unconfirmed. The body is saved as pending before the network call.
            check(pending == null || pending == body) { tr("يوجد طلب غير مؤكد؛ أكمل إرساله أولًا") }
            pending = body
            connectionIdentity()
        }
        val result = try {
            JSONObject(String(fetch(session, "/orders", body), Charsets.UTF_8))
        } catch (rejected: RejectedOrder) {
            synchronized(pairingLock) {
                if (connectionIdentity() == session && pending == body) pending = null
            }
            throw rejected
        }
        // The server must echo the order id from the submitted body.
        require(result.getString("id") == JSONObject(body).getString("id"))
        synchronized(pairingLock) {
            check(connectionIdentity() == session && pending == body) {
                tr("تغير الاقتران؛ راجع الطلب على الكاشير السابق")
            }
            // The tracked order is recorded and the pending order removed in one commit, so
            // neither state is lost between them.
            check(
                prefs.edit()
                    .putString("tracked-order", result.getString("id"))
                    .remove("pending-order")
                    .commit()
            )
        }
        return result
    }

    private fun request(
        root: String,
        path: String,
        token: String,
        certificateFingerprint: String,
        body: String?,
        captureProofCertificate: ((String) -> Unit)? = null,
    ): ByteArray {
        // Bootstrap mode needs all five conditions together. Any other call must carry a 64-hex
        // pinned fingerprint.
        val bootstrapProof = path == "/pair-proof" &&
            token.isEmpty() && body == null && certificateFingerprint.isEmpty() &&
            captureProofCertificate != null
        if (!bootstrapProof) {
            require(certificateFingerprint.matches(Regex("[a-f0-9]{64}")))
        }

        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                error("not used")
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            // Pins the leaf certificate: the SHA-256 of its DER encoding must equal the stored
            // fingerprint, and then its validity dates are checked. In bootstrap mode, the
            // fingerprint is handed to the caller instead of compared.
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                require(chain.isNotEmpty())
                val observedFingerprint = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                    .joinToString("") { "%02x".format(it) }
                if (bootstrapProof) {
                    captureProofCertificate!!(observedFingerprint)
                } else {
                    require(observedFingerprint == certificateFingerprint) { tr("هوية الكاشير تغيرت؛ لا يمكن الاتصال بأمان") }
                }
                chain[0].checkValidity()
            }
        }
        // A fresh TLSv1.2 context is built per call, with this pinning trust manager as the only
        // trust source.
        val tlsContext = SSLContext.getInstance("TLSv1.2").apply { init(null, arrayOf<TrustManager>(trustManager), SecureRandom()) }
        val connection = (URL(root + path).openConnection() as HttpsURLConnection).apply {
            // Redirects are off, so a response never comes from a root other than the pinned one.
            instanceFollowRedirects = false
            sslSocketFactory = tlsContext.socketFactory
            hostnameVerifier = HostnameVerifier { _, _ -> true }
            connectTimeout = 5000
            readTimeout = 10000
            setRequestProperty("Authorization", "Bearer $token")
            // A body makes the request a POST with a fixed Content-Length. Without one it stays a
            // GET.
            body?.let {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                val data = it.toByteArray()
                setFixedLengthStreamingMode(data.size)
                runCatching { outputStream.use { output -> output.write(data) } }.onFailure { disconnect(); throw it }
            }
        }
        try {
            val status = connection.responseCode
            // The error stream is read on non-200 so the server's error message can be reported.
            val stream = if (status == 200) connection.inputStream else connection.errorStream
            val bytes = (stream ?: error(tr("لا توجد استجابة من الكاشير"))).use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // Responses are capped at 8 MiB. A larger one throws IllegalArgumentException
                    // partway through reading.
                    require(output.size() + read <= 8 * 1024 * 1024)
                    output.write(chunk, 0, read)
                }
                output.toByteArray()
            }
            if (status != 200) {
                // If the body parses but has no "error" key, optString gives an empty message. The
                // default text is used only when parsing fails.
                val error = runCatching { JSONObject(String(bytes, Charsets.UTF_8)).optString("error") }.getOrDefault(tr("تعذر الطلب"))
                throw RejectedOrder(error)
            }
            return bytes
        } finally {
            // The connection is released on success and on every exception path.
            connection.disconnect()
        }
    }
}
