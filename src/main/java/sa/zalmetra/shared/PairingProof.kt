/*
 * Derives a pairing proof from a ten-digit code. PBKDF2 stretches the code with the salt into a
 * 256-bit key, which then signs, with HMAC-SHA256, a fixed label joined to the fingerprint and
 * salt; hex renders the result as text.
 */
package sa.zalmetra.shared

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PairingProof {
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
    )
    fun derive(code: String, salt: String, fingerprint: String): ByteArray {
        require(code.matches(Regex("[0-9]{10}")))
        require(salt.matches(Regex("[a-f0-9]{32}")))
        require(fingerprint.matches(Regex("[a-f0-9]{64}")))
        // Each pair of hex digits becomes one byte, so the 32-character salt yields 16 bytes.
        val saltBytes = salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val spec = PBEKeySpec(code.toCharArray(), saltBytes, 150_000, 256)
        val secret = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        // The intermediate key is zeroed after the MAC step, whether that step succeeds or throws;
        // the returned MAC is 32 bytes.
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret, "HmacSHA256"))
            mac.doFinal("SMCO-MENU-PAIR-v1|$fingerprint|$salt".toByteArray(Charsets.US_ASCII))
        } finally { secret.fill(0) }
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte proof gives 64 characters.
     */
    @Throws(IOException::class)
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
