package com.mellatro.academia.util.crypt

/**
 * 端末内に保存する文字列の暗号化
 */
interface CryptClient {
    /**
     * Loads the stored key, or makes one; call before encrypt/decrypt.
     */
    fun init()

    /**
     * Replaces the key, so values encrypted before can no longer be read.
     */
    fun reset()

    fun encrypt(plain: String): String
    fun decrypt(encrypted: String): String
}
