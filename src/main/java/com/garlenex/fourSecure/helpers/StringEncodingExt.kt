/*
 * Adds String extensions that convert to and from Base64 text over UTF-8 bytes, using NO_WRAP so
 * no line breaks are added or expected. Any exception, such as invalid Base64 input to decode, is
 * logged at debug level and returns null.
 */
package com.garlenex.fourSecure.helpers

import android.util.Base64
import android.util.Log

import kotlin.text.Charsets

/**
 *
 * Base64 encoding
 *
 */
fun String.base64Encoded() : String? {
    try {
        val data = this.toByteArray(Charsets.UTF_8)
        val base64 = Base64.encode(data, Base64.NO_WRAP)
        return String(base64, Charsets.UTF_8)
    } catch (e : Exception) {
        Log.d("String.base64Encoded", e.message)
        return null
    }
}

fun String.base64Decoded() : String? {
    try {
        val data = this.toByteArray(Charsets.UTF_8)
        val base64 = Base64.decode(data, Base64.NO_WRAP)
        return String(base64, Charsets.UTF_8)
    } catch (e : Exception) {
        Log.d("String.base64Decoded", e.message)
        return null
    }
}
