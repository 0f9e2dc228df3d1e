/*
 * Encrypts strings to Base64 AES ciphertext and back, keyed by caller-supplied text or, by
 * default, the device's ANDROID_ID setting. Both directions pass the key through generateKey,
 * which forces it to 16 characters and 16 UTF-8 bytes, then run a Cipher requested only by the
 * name "AES". Every failure is logged and returned as null, so callers must check for null, and a
 * round trip needs the same key on both sides.
 */
package com.garlenex.fourSecure.helpers.Chiper

import android.annotation.SuppressLint
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.garlenex.fourSecure.MyApplication
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AES128Chiper {
    companion object {

        //AES = Advanced Encryption Standard
        private var AES : String = "AES"
        private val TAG: String =  AES128Chiper::class.java.simpleName

        @SuppressLint("NewApi")
        @JvmOverloads
        fun decrypt(outputString : String, key : String = Settings.Secure.getString(MyApplication.getInstance().contentResolver, Settings.Secure.ANDROID_ID)) : String? {
            try {
                val secret = generateKey(key)
                val cipher = Cipher.getInstance(AES)
                cipher.init(Cipher.DECRYPT_MODE, secret)

                // Base64.DEFAULT here accepts the line breaks that encrypt's DEFAULT encoding
                // inserts into its output.
                val decodedValue = Base64.decode(outputString, Base64.DEFAULT)
                val decryptedByteValue = cipher.doFinal(decodedValue)
                return String(decryptedByteValue, Charsets.UTF_8)
            } catch (e: AESKeyException) {
                Log.d(TAG, "AESKeyException: " + e.message + " - " + e.size)
            } catch (e: Exception) {
                Log.d(TAG, "Exception: " + e.message)
            }
            return null
        }

        @SuppressLint("NewApi")
        @JvmOverloads
        fun encrypt(inputString: String, key:String = Settings.Secure.getString(MyApplication.getInstance().contentResolver, Settings.Secure.ANDROID_ID)) : String? {
            try {
                val secret = generateKey(key)
                val cipher = Cipher.getInstance(AES)

                cipher.init(Cipher.ENCRYPT_MODE, secret)
                val encryptedByteValue = cipher.doFinal(inputString.toByteArray(Charsets.UTF_8))
                return Base64.encodeToString(encryptedByteValue, Base64.DEFAULT)

            } catch (e: AESKeyException) {
                Log.d(TAG, "AESKeyException: " + e.message + " - " + e.size)
            } catch (e: Exception) {
                Log.d(TAG, "Exception: " + e.message)
            }

            return null
        }

        /**
         * Example: "abc" gets thirteen "A" characters appended to reach 16 characters, and a
         * 20-character key keeps only its first 16.
         */
        private fun generateKey(key:String) : SecretKeySpec {
            var encodedKey = key
            if (key.length > 16) {
                encodedKey = key.substring(0, 16);
            } else {
                while (encodedKey.length < 16) {
                    encodedKey += "A"
                }
            }

            val keyBytes : ByteArray = encodedKey.toByteArray(Charset.forName("UTF-8"))

            // Characters outside ASCII take more than one UTF-8 byte, so a 16-character key made
            // of them exceeds 16 bytes and throws here.
            if (keyBytes.size == 16) {
                return SecretKeySpec(keyBytes, AES)
            } else {
                throw AESKeyException("Key length is wrong", keyBytes.size)
            }
        }
    }
}
