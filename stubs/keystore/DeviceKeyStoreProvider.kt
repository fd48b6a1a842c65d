// Stand-in for the Android keystore, device hardware that Robolectric doesn't have. A provider
// named "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes
// KeyGenParameterSpec. A device installs its provider itself; here a run registers this one with
// Security.addProvider.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class DeviceKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory device keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      // The spec's purposes, modes and other limits go unused here, while Android's keystore
      // enforces them when the key is used.
      spec = params as KeyGenParameterSpec
      random?.let { this.random = it }
    }

    /** A random key of the spec's size, kept in the store under its alias. */
    override fun engineGenerateKey(): SecretKey {
      val spec = spec ?: throw IllegalStateException("Not initialized")
      val bytes = ByteArray(spec.keySize / 8).also { random.nextBytes(it) }
      // The key bytes stay readable through getEncoded, while Android keystore keys never expose
      // their material.
      return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
    }
  }

  companion object {
    /**
     * Keys last only for this process, while the device keystore keeps them across restarts.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()
  }
}
