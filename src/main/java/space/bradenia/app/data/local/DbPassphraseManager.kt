package space.bradenia.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom

/**
 * Manager for the database encryption passphrase.
 * Uses EncryptedSharedPreferences backed by an Android Keystore master key
 * to generate and store a random 32-byte database passphrase.
 */
object DbPassphraseManager {

    private const val PREFS_NAME = "bradenia_db_key_store"
    private const val PREF_KEY_PASSPHRASE = "db_passphrase_b64"
    private const val PASSPHRASE_BYTE_LENGTH = 32

    /**
     * Retrieves the database passphrase. If it doesn't exist yet, it generates
     * a cryptographically secure 32-byte passphrase and stores it.
     */
    fun getOrCreatePassphrase(context: Context): ByteArray {
        val prefs = encryptedPrefs(context)
        val existingB64 = prefs.getString(PREF_KEY_PASSPHRASE, null)
        // An existing passphrase is always returned unchanged; regenerating it would lock out a
        // database created with the old one.
        if (existingB64 != null) {
            return Base64.decode(existingB64, Base64.NO_WRAP)
        }

        // Generate fresh random 32-byte passphrase
        val newBytes = ByteArray(PASSPHRASE_BYTE_LENGTH)
        SecureRandom().nextBytes(newBytes)
        // The write is asynchronous; the bytes are returned at once, so a crash before it lands
        // would lose this passphrase.
        prefs.edit().putString(PREF_KEY_PASSPHRASE, Base64.encodeToString(newBytes, Base64.NO_WRAP)).apply()
        return newBytes
    }

    /**
     * Clears the db passphrase preference.
     */
    fun clearPassphrase(context: Context) {
        // Any database keyed with the removed passphrase cannot be opened after this, since the
        // next call creates a new random one.
        encryptedPrefs(context).edit().remove(PREF_KEY_PASSPHRASE).apply()
    }

    private fun encryptedPrefs(context: Context): SharedPreferences {
        // The alias, GCM mode and 256-bit size must stay as they are, or previously stored values
        // can no longer be decrypted.
        val masterKeySpec = MasterKey.Builder(context)
            .setKeyGenParameterSpec(
                KeyGenParameterSpec.Builder("_androidx_security_master_key_",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            )
            .build()

        // Keys are encrypted deterministically with AES256_SIV so lookups by name still work;
        // values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKeySpec,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
