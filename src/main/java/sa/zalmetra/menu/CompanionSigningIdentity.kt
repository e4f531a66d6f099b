/*
 * Reads a package's signing certificates and returns them as a set of lowercase hex SHA-256
 * fingerprints, so signers can be compared by set equality.
 */
package sa.zalmetra.menu

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

object CompanionSigningIdentity {
    // Falls back to the package's signatures, then to the legacy lookup, when no signing info is available.
    @Suppress("DEPRECATION")
    fun read(
        primary: PackageInfo,
        legacy: () -> PackageInfo?,
    ): Set<String> {
        // signingInfo is only consulted on SDK 28 and later, and an empty array falls through like
        // null; with no source left, the result is empty.
        val signers =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                primary.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }
            } else {
                null
            } ?: primary.signatures?.takeIf { it.isNotEmpty() }
            ?: legacy()?.signatures
            ?: return emptySet()
        // Each byte is masked to 0..255 so negative bytes format as two hex digits; for example,
        // -1 becomes ff.
        return signers
            .map { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString("") { byte ->
                        "%02x".format(Locale.ROOT, byte.toInt() and 255)
                    }
            }.toSet()
    }
}
