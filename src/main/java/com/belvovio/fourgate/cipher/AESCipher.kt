/*
 * Decrypts Base64 text with AES in CBC mode, using the MD5 digest of Constants.secretKey() as the
 * key. decrypt splits the decoded bytes into a leading IV block and the ciphertext, and
 * generateKey builds the key through getMd5Digest. Any failure is printed and makes decrypt return
 * an empty string.
 */
package com.belvovio.fourgate.cipher

import com.belvovio.fourgate.Constants
import okio.ByteString.Companion.decodeBase64
import java.io.UnsupportedEncodingException
import java.security.Key
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESCipher {
    companion object{
        fun decrypt(encryptedData: String): String {
            var decryptedJson = ""
            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                // Invalid Base64 gives null here, so the !! throws, and the catch below turns that
                // into an empty result.
                val byteData = encryptedData.decodeBase64()!!.toByteArray()
                // The first block holds the IV, the rest is the ciphertext
                val iv = byteData.copyOfRange(0, cipher.blockSize)
                // For AES the block size is 16, so input shorter than 16 bytes throws and ends in
                // the catch.
                val text = byteData.copyOfRange(cipher.blockSize, byteData.size)
                cipher.init(Cipher.DECRYPT_MODE, generateKey(), IvParameterSpec(iv))
                val result = cipher.doFinal(text)
                decryptedJson = String(result, 0, result.size, Charsets.UTF_8)
            }catch (e: Exception){
                e.printStackTrace()
            }
            return decryptedJson
        }

        private fun generateKey(): Key? {
            return try {
                val digestOfPassword = getMd5Digest(Constants.secretKey())
                // An MD5 digest is 16 bytes, which gives a 128-bit AES key.
                SecretKeySpec(digestOfPassword, "AES/CBC/PKCS5Padding")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                null
            }
        }

        private fun getMd5Digest(secretKey: String?): ByteArray {
            return try {
                val md = MessageDigest.getInstance("MD5")
                // A null secret skips update, so the digest is taken over no input.
                secretKey?.encodeToByteArray()?.let { md.update(it) }
                md.digest()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                byteArrayOf()
            }
        }
    }
}
