/*
 * Gathers the checks an update must pass: package mapping, download URL shape, release
 * eligibility, signer match and an idle register.
 */
package sa.zalmetra.menu

import java.net.URI

object CompanionUpdateRules {
    const val MAX_BYTES = 150L * 1024L * 1024L

    /**
     * Only the two known packages map to a short name; any other throws IllegalStateException.
     */
    fun app(packageName: String): String = when (packageName) {
        "sa.zalmetra.menu" -> "menu"
        "sa.zalmetra.display" -> "display"
        else -> error("تطبيق غير مؤهل للتحديث")
    }

    /**
     * A parse failure yields false; otherwise the URL must be plain https on the default port to
     * one fixed host, with an .apk path.
     */
    fun trusted(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" &&
            uri.host == "api.pos-vendor.example" &&
            uri.port == -1 &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.path.startsWith("/api/client/files/android/") &&
            uri.path.endsWith(".apk")
    }.getOrDefault(false)

    /**
     * Requires a strictly newer version, a size from 1 byte to 150 MiB, a lowercase hex hash, and
     * a minSdk of at least 26 that the device meets.
     */
    fun eligible(
        r: CompanionRelease,
        pkg: String,
        installed: Long,
        sdk: Int,
    ): Boolean = r.packageName == pkg &&
        r.version > installed &&
        r.size in 1..MAX_BYTES &&
        r.sha256.matches(Regex("[a-f0-9]{64}")) &&
        sdk >= r.minSdk &&
        r.minSdk >= 26 &&
        trusted(r.url)

    /**
     * An empty installed set never matches, even against an empty candidate.
     */
    fun sameSigner(installed: Set<String>, candidate: Set<String>): Boolean =
        installed.isNotEmpty() && installed == candidate

    fun idle(cartEmpty: Boolean, pending: Boolean, sending: Boolean): Boolean = cartEmpty && !pending && !sending
}
