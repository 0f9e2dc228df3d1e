/*
 * Adds String extensions that encrypt and decrypt through AES128Chiper. Unless a key is given,
 * each call reads the device ANDROID_ID through MyApplication.instance, so decrypting with the
 * default key needs the same ANDROID_ID used to encrypt.
 */
package com.garlenex.fourSecure.helpers

import android.provider.Settings

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper

/**
 *
 * AES128 encrypted
 *
 */
fun String.encryptedWithAES128(key: String = Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)) : String? {
    return AES128Chiper.encrypt(this, key)
}

fun String.decryptedWithAES128(key: String = Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)) : String? {
    return AES128Chiper.decrypt(this, key)
}
