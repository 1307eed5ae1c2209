/*
 * The key's bytes go straight to SecretKeySpec, so a key not 16, 24 or 32 bytes long makes init
 * throw, and bad padding makes doFinal throw.
 */
package com.bo360.app.tools

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AESHelper {
    /**
     * Decrypts AES/ECB/PKCS5Padding [data] with the UTF-8 bytes of [key] and reads the result as UTF-8.
     */
    fun decrypt(data: ByteArray, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        return String(cipher.doFinal(data), Charsets.UTF_8)
    }
}
