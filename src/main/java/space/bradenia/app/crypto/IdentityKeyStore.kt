/*
 * Keeps one EC key pair on the device by storing its PKCS#8 private and X.509 public encodings as
 * Base64 strings in encrypted shared preferences. Each call reopens that store.
 * generateFreshKeyPair only creates a P-256 pair in memory, so a caller must pass it to
 * saveKeyPair before loadKeyPair or hasLocalKeyPair can see it.
 */
package space.bradenia.app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

object IdentityKeyStore {
  private const val PREFS_NAME = "bradenia_identity_key_store"
  private const val KEY_PRIVATE_PKCS8_B64 = "identity_private_pkcs8_b64"
  private const val KEY_PUBLIC_X509_B64 = "identity_public_x509_b64"

  /**
   * Builds the encrypted store each time it is called, using a 256-bit AES-GCM master key under
   * the default Android Keystore alias. Entry names are encrypted deterministically with AES-SIV
   * so lookups still work, and values are encrypted with AES-GCM.
   */
  private fun prefs(context: Context): SharedPreferences =
      EncryptedSharedPreferences.create(
          context,
          PREFS_NAME,
          MasterKey.Builder(context)
              .setKeyGenParameterSpec(
                  KeyGenParameterSpec.Builder(
                          MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                      .setKeySize(256)
                      .build())
              .build(),
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

  /**
   * True only when both halves are stored; a store holding just one entry reports false.
   */
  fun hasLocalKeyPair(context: Context): Boolean {
    val p = prefs(context)
    return p.contains(KEY_PRIVATE_PKCS8_B64) && p.contains(KEY_PUBLIC_X509_B64)
  }

  fun loadKeyPair(context: Context): KeyPair? {
    val p = prefs(context)
    // A missing half yields null before anything is decoded.
    val privB64 = p.getString(KEY_PRIVATE_PKCS8_B64, null) ?: return null
    val pubB64 = p.getString(KEY_PUBLIC_X509_B64, null) ?: return null
    return try {
      val kf = KeyFactory.getInstance("EC")
      val priv: PrivateKey = kf.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privB64, Base64.NO_WRAP)))
      val pub: PublicKey = kf.generatePublic(X509EncodedKeySpec(Base64.decode(pubB64, Base64.NO_WRAP)))
      KeyPair(pub, priv)
    } catch (e: Exception) {
      // Bad Base64 or bytes that are not a valid EC encoding also give null rather than an
      // exception, so callers cannot tell corruption from absence.
      null
    }
  }

  /**
   * Both entries go through one editor, so they are committed together and replace any stored
   * pair; apply updates memory at once and writes to disk asynchronously.
   */
  fun saveKeyPair(context: Context, keyPair: KeyPair) {
    val privB64 = Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP)
    val pubB64 = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
    prefs(context)
        .edit()
        .putString(KEY_PRIVATE_PKCS8_B64, privB64)
        .putString(KEY_PUBLIC_X509_B64, pubB64)
        .apply()
  }

  fun generateFreshKeyPair(): KeyPair {
    val kpg = KeyPairGenerator.getInstance("EC")
    // secp256r1 is the NIST P-256 curve.
    kpg.initialize(ECGenParameterSpec("secp256r1"))
    return kpg.generateKeyPair()
  }

  /**
   * Removes both entries, after which loadKeyPair returns null and hasLocalKeyPair returns false.
   */
  fun clear(context: Context) {
    prefs(context)
        .edit()
        .remove(KEY_PRIVATE_PKCS8_B64)
        .remove(KEY_PUBLIC_X509_B64)
        .apply()
  }
}
