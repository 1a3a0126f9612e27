/*
 * Encrypts strings with AES in CBC mode under a 32-byte key, and decrypts them back. The key is
 * kept Base64 encoded in the private "crypt" preferences file. init() loads the stored key, or
 * makes and stores one. reset() stores a fresh key over it. encrypt() and decrypt() reach the key
 * through cipher(), which calls init() when no key is loaded yet. Each result is the 16-byte
 * random IV followed by the cipher output, Base64 encoded without line breaks.
 */
package com.mellatro.academia.util.crypt.impl

import android.content.Context
import android.util.Base64
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.util.crypt.CryptClient
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC with a random IV put in front of each value, Base64 encoded. The key lives in its own
 * preferences file, so clearing the user KVS does not lose it; reset() replaces it.
 */
class CryptClientImpl(
    private val context: Context,
    kvs: KVSClient
) : CryptClient {
    companion object {
        private const val PREFS_NAME = "crypt"
        private const val PREFS_KEY = "key"
        private const val ALGORITHM = "AES"
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val KEY_SIZE = 32
        private const val IV_SIZE = 16
    }

    private val prefs by lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    private val random = SecureRandom()
    @Volatile
    private var key: SecretKeySpec? = null

    override fun init() {
        // A missing stored key falls through to newKey(), which also writes the new key to the
        // preferences.
        key = prefs.getString(PREFS_KEY, null)
            ?.let { SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), ALGORITHM) }
            ?: newKey()
    }

    override fun reset() {
        key = newKey()
    }

    override fun encrypt(plain: String): String {
        // Empty text maps to "" rather than to one encrypted padding block, and decrypt() maps ""
        // back to "".
        if (plain.isEmpty()) return ""
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.toByteArray(Charsets.UTF_8))
        // For example, 5 UTF-8 bytes pad to one 16-byte block, so IV plus block is 32 bytes, which
        // is 44 Base64 characters.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    /**
     * A value that cannot be read with the current key (e.g. written before reset()) gives "".
     */
    override fun decrypt(encrypted: String): String {
        if (encrypted.isEmpty()) return ""
        return try {
            val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
            // Input shorter than 16 bytes makes the length below negative, so doFinal throws and
            // the catch returns "".
            val plain = cipher(Cipher.DECRYPT_MODE, bytes.copyOf(IV_SIZE))
                .doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher {
        if (key == null) init()
        return Cipher.getInstance(TRANSFORMATION).apply { init(mode, key, IvParameterSpec(iv)) }
    }

    private fun newKey(): SecretKeySpec {
        val bytes = ByteArray(KEY_SIZE).also { random.nextBytes(it) }
        // commit() writes at once, so the key is stored before anything encrypted with it is
        // returned.
        prefs.edit().putString(PREFS_KEY, Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
        return SecretKeySpec(bytes, ALGORITHM)
    }
}
