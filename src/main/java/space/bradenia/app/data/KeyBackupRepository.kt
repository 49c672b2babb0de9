/*
 * Turns a string map into passphrase-protected text and back. wrap writes the map as JSON and
 * seals it under a fresh random salt and IV. unwrap cuts the same prefix lengths back off before
 * opening it. Both build the AES key through deriveKey, so the settings below must match on both
 * sides for stored backups to open.
 */
package space.bradenia.app.data

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Wraps the full identity JWK with the user's backup passphrase for the server-side key backup.
 * Wrapped form: Base64 of salt(16) + iv(12) + AES-256-GCM ciphertext, the key from
 * PBKDF2-HMAC-SHA256 over the passphrase, as in [BackupRepository].
 */
object KeyBackupRepository {
    /**
     * Changing any of these three values makes existing backups unreadable, because unwrap reuses
     * them to rebuild the key and to split the bytes.
     */
    private const val PBKDF2_ITERATIONS = 210000
    private const val SALT_LENGTH = 16
    private const val GCM_IV_LENGTH = 12

    /** Thrown by [unwrap] when the passphrase does not open the backup. */
    class WrongPassphraseException : Exception("wrong_passphrase")

    fun wrap(passphrase: String, jwk: Map<String, String>): String {
        /**
         * A new salt and IV on every call means wrapping the same map twice gives different
         * output.
         */
        val salt = ByteArray(SALT_LENGTH).apply { SecureRandom().nextBytes(this) }
        val iv = ByteArray(GCM_IV_LENGTH).apply { SecureRandom().nextBytes(this) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(JSONObject(jwk).toString().toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(salt + iv + ciphertext, Base64.NO_WRAP)
    }

    fun unwrap(passphrase: String, wrapped: String): Map<String, String> {
        val bytes = Base64.decode(wrapped, Base64.NO_WRAP)
        val salt = bytes.copyOfRange(0, SALT_LENGTH)
        val iv = bytes.copyOfRange(SALT_LENGTH, SALT_LENGTH + GCM_IV_LENGTH)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        val plaintext = try {
            cipher.doFinal(bytes.copyOfRange(SALT_LENGTH + GCM_IV_LENGTH, bytes.size))
        } catch (e: AEADBadTagException) {
            throw WrongPassphraseException()
        }
        val obj = JSONObject(String(plaintext, Charsets.UTF_8))
        // Each value is read with getString, so the result holds one string per top-level JSON
        // key.
        return obj.keys().asSequence().associateWith { obj.getString(it) }
    }

    private fun deriveKey(passphrase: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }
}
