/*
 * Stand-in for the vendor's update service, not project code. It serves HTTPS on 127.0.0.1:443
 * for api.pos-vendor.example: the newest release published for each app, with the real size and
 * SHA-256 of its file, and the file itself. Runs reach it by settings alone: jdk.net.hosts.file
 * maps the name to this machine, and javax.net.ssl.trustStore names the keystore that this stub
 * makes on its first start and reuses after.
 */
package stubs

import java.io.File
import org.json.JSONObject

class StubUpdateService(port: Int = 443) : AutoCloseable {
    private val releases = mutableMapOf<String, JSONObject>()
    private val files = mutableMapOf<String, ByteArray>()

    private val https = StubHttps(
        File(System.getProperty("javax.net.ssl.trustStore")), "updates", "dns:api.pos-vendor.example", port, ::handle,
    )

    /** Makes this file the newest release of app ("display" or "menu"). */
    @Synchronized
    fun publish(app: String, packageName: String, version: Long, name: String, minSdk: Int, file: ByteArray, notes: String = "") {
        val path = "/api/client/files/android/$app-$version.apk"
        files[path] = file
        releases[app] = JSONObject()
            .put("packageName", packageName).put("version", version).put("name", name)
            .put("size", file.size).put("sha256", StubHttps.sha256(file)).put("minSdk", minSdk)
            .put("url", "https://api.pos-vendor.example$path").put("notes", notes)
    }

    override fun close() = https.close()

    @Synchronized
    private fun handle(method: String, path: String, token: String, body: String): StubResponse {
        val latest = Regex("/api/client/releases/android/(\\w+)/latest").matchEntire(path)
        return when {
            latest != null -> releases[latest.groupValues[1]]?.let { json(200, it.toString()) }
                ?: json(404, """{"error":"no release"}""")
            path in files -> StubResponse(200, files.getValue(path), "application/vnd.android.package-archive")
            else -> json(404, """{"error":"not found"}""")
        }
    }
}
