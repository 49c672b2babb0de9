/*
 * Stands in for the device's Android Keystore: the JCA provider named "AndroidKeyStore" that
 * Robolectric's JVM lacks. Keys are made in software from android's KeyGenParameterSpec (AES
 * secret keys, EC key pairs) and kept by alias in this process, and in a file when one is given,
 * so EncryptedSharedPreferences and MasterKey run unchanged. The start and the tests register it
 * with SoftwareKeyStoreProvider.install(); the app's own code never does.
 */
package space.bradenia.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class SoftwareKeyStoreProvider : Provider(NAME, "1.0", "Software stand-in for the Android Keystore") {

    init {
        putService(object : Service(this, "KeyStore", NAME, SoftwareKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = SoftwareKeyStoreSpi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorSpi()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", EcKeyPairGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = EcKeyPairGeneratorSpi()
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        private val entries = mutableMapOf<String, Any>()
        private var storeFile: File? = null

        /**
         * Registers the provider last in the JCA list, so plain "AES"/"EC" requests still go to the
         * platform's providers. With [file], entries are read from and written to it, so keys
         * outlive the process as the device's keys do.
         */
        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun install(file: File? = null) {
            storeFile = file
            if (file != null && file.exists()) readEntries(file)
            val existing = Security.getProvider(NAME)
            if (existing is SoftwareKeyStoreProvider) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(SoftwareKeyStoreProvider())
        }

        @Synchronized
        internal fun entry(alias: String): Any? = entries[alias]

        @Synchronized
        internal fun aliases(): List<String> = entries.keys.toList()

        @Synchronized
        internal fun putEntry(alias: String, value: Any) {
            entries[alias] = value
            save()
        }

        @Synchronized
        internal fun removeEntry(alias: String) {
            entries.remove(alias)
            save()
        }

        private fun save() {
            val file = storeFile ?: return
            val props = Properties()
            val b64 = Base64.getEncoder()
            for ((alias, value) in entries) {
                props[alias] = when (value) {
                    is SecretKey -> "AES:" + b64.encodeToString(value.encoded)
                    is KeyPair -> "EC:" + b64.encodeToString(value.private.encoded) + ":" + b64.encodeToString(value.public.encoded)
                    else -> continue
                }
            }
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, null) }
        }

        private fun readEntries(file: File) {
            val props = Properties()
            file.inputStream().use { props.load(it) }
            val b64 = Base64.getDecoder()
            val ec = KeyFactory.getInstance("EC")
            for (alias in props.stringPropertyNames()) {
                val parts = props.getProperty(alias).split(":")
                entries[alias] = when (parts[0]) {
                    "AES" -> SecretKeySpec(b64.decode(parts[1]), "AES")
                    else -> KeyPair(
                        ec.generatePublic(X509EncodedKeySpec(b64.decode(parts[2]))),
                        ec.generatePrivate(PKCS8EncodedKeySpec(b64.decode(parts[1]))),
                    )
                }
            }
        }
    }
}

/** Load, get, contains and delete of the entries; keys are never imported from outside. */
class SoftwareKeyStoreSpi : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("AndroidKeyStore cannot be exported")

    /**
     * Hands back the key objects themselves, so getEncoded() gives the raw key bytes. Keys from
     * the Android Keystore give null there, since their material is not exported.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? =
        when (val e = SoftwareKeyStoreProvider.entry(alias)) {
            is SecretKey -> e
            is KeyPair -> e.private
            else -> null
        }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        engineGetCertificate(alias)?.let { arrayOf(it) }

    override fun engineGetCertificate(alias: String): Certificate? =
        (SoftwareKeyStoreProvider.entry(alias) as? KeyPair)?.let { PublicKeyCertificate(it.public) }

    /**
     * Gives the time of the call, not the time the entry was made as the Android Keystore does.
     */
    override fun engineGetCreationDate(alias: String): Date? =
        if (engineContainsAlias(alias)) Date() else null

    /**
     * Refuses every import, while the Android Keystore accepts keys set through setEntry with a
     * KeyProtection.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are made inside the key store by its generators")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are made inside the key store by its generators")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificate entries are not kept")

    override fun engineDeleteEntry(alias: String) = SoftwareKeyStoreProvider.removeEntry(alias)

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(SoftwareKeyStoreProvider.aliases())

    override fun engineContainsAlias(alias: String): Boolean = SoftwareKeyStoreProvider.entry(alias) != null

    override fun engineSize(): Int = SoftwareKeyStoreProvider.aliases().size

    override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? =
        SoftwareKeyStoreProvider.aliases().firstOrNull { engineGetCertificate(it)?.publicKey == cert.publicKey }
}

/** The certificate the device issues for a key pair, reduced to what it carries: the public key. */
private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * Accepts any key without checking anything. verify on a certificate from the Android Keystore
     * checks its signature and throws when it does not match.
     */
    override fun verify(key: PublicKey) {}
    override fun verify(key: PublicKey, sigProvider: String) {}
    override fun toString(): String = "AndroidKeyStore certificate for ${key.algorithm} key"
    override fun getPublicKey(): PublicKey = key
}

/** AES keys of the spec's size (256 bits when none is set), stored under the spec's alias. */
class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("not initialized")
        // An unset size gives 256 bits here but 128 in the Android Keystore. Purposes, block modes
        // and paddings in the spec are ignored, while the Android Keystore enforces them on every
        // use of the key.
        val bits = if (spec.keySize > 0) spec.keySize else 256
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        SoftwareKeyStoreProvider.putEntry(spec.keystoreAlias, key)
        return key
    }
}

/** EC key pairs on the spec's curve (P-256 when none is set), stored under the spec's alias. */
class EcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun generateKeyPair(): KeyPair {
        val spec = spec ?: throw IllegalStateException("not initialized")
        val curve = spec.algorithmParameterSpec ?: ECGenParameterSpec(
            when (spec.keySize) { 384 -> "secp384r1"; 521 -> "secp521r1"; else -> "secp256r1" })
        val platform = Security.getProviders("KeyPairGenerator.EC").first { it !is SoftwareKeyStoreProvider }
        val kpg = KeyPairGenerator.getInstance("EC", platform)
        kpg.initialize(curve)
        val pair = kpg.generateKeyPair()
        SoftwareKeyStoreProvider.putEntry(spec.keystoreAlias, pair)
        return pair
    }
}
