/*
 * Turns a string into a lowercase hex digest of its UTF-8 bytes using SHA-256 or MD5; null input,
 * an unknown algorithm or an unsupported charset gives null rather than an exception.
 */
package com.mellatro.academia.util.device

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import okhttp3.internal.and

object HashUtils {
    private const val ALGORITHM_SHA256 = "SHA-256"
    private const val ALGORITHM_MD5 = "MD5"
    private const val ENCODING_TYPE = "UTF-8"

    fun toSha256(plain: String?): String? = plain?.let { toHash(it, ALGORITHM_SHA256) }
    fun toMd5(plain: String?): String? = plain?.let{ toHash(it, ALGORITHM_MD5) }

    private fun toHash(plain: String?, algorithm: String?): String? {
        if (plain == null) return null
        if (algorithm == null) return null
        val messageDigest = try {
            MessageDigest.getInstance(algorithm)
        } catch (e: NoSuchAlgorithmException) {
            return null
        }
        return try {
            messageDigest.update(plain.toByteArray(charset(ENCODING_TYPE)))
            toString(messageDigest.digest())
        } catch (e: UnsupportedEncodingException) {
            null
        }
    }

    private fun toString(digest: ByteArray?): String? {
        digest ?: return null

        val builder = StringBuilder()

        digest.forEach {
            // Masking with 0xff maps the signed byte to 0..255, so -1 becomes 255 and prints as
            // ff.
            val hex = Integer.toHexString(it and 0xff)
            // A value below 16 prints as one digit, so 10 becomes a and is padded to 0a, keeping
            // SHA-256 output at 64 characters and MD5 at 32.
            if (hex.length == 1) {
                builder.append("0")
                builder.append(hex)
            } else {
                builder.append(hex)
            }
        }
        return builder.toString()
    }
}
