package space.bradenia.app.data

import android.util.Base64
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase wrapping of the full identity JWK for the server-side key backup that
 * [AuthRepository.createUsername] uploads as "wrappedKey" and
 * [AuthRepository.unlockWithBackupPassphrase] downloads again.
 *
 * Layout (Base64, no wrap): salt[16] ‖ iv[12] ‖ AES-256-GCM(JSON of the JWK) with a 128-bit tag.
 * The key comes from PBKDF2-SHA256 over the passphrase as typed.
 */
object KeyBackupRepository {

    private const val PBKDF2_ITERATIONS = 210_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12

    /** Thrown by [unwrap] when the passphrase does not open the backup. */
    class WrongPassphraseException : Exception("wrong_passphrase")

    fun wrap(passphrase: String, jwk: Map<String, String>): String {
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(JSONObject(jwk).toString().toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(salt + iv + ciphertext, Base64.NO_WRAP)
    }

    fun unwrap(passphrase: String, wrapped: String): Map<String, String> {
        val bytes = Base64.decode(wrapped, Base64.NO_WRAP)
        require(bytes.size > SALT_BYTES + IV_BYTES) { "backup_too_short" }
        val salt = bytes.copyOfRange(0, SALT_BYTES)
        val iv = bytes.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        // A wrong passphrase gives a different key, so the GCM tag check fails.
        val plain = try {
            cipher.doFinal(bytes, SALT_BYTES + IV_BYTES, bytes.size - SALT_BYTES - IV_BYTES)
        } catch (e: AEADBadTagException) {
            throw WrongPassphraseException()
        }
        val json = JSONObject(String(plain, Charsets.UTF_8))
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    private fun deriveKey(passphrase: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }
}
