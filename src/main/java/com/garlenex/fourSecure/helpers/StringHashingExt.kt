package com.garlenex.fourSecure.helpers

import android.util.Log

import java.security.MessageDigest

import kotlin.text.Charsets

/**
 *
 * MD5 hashing
 *
 */
fun String.md5Hashed() : String? {
    // Lower-case hex of the UTF-8 bytes' MD5 digest. Returns null if hashing throws.
    try {
        val digest = MessageDigest.getInstance("MD5").digest(this.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    } catch (e : Exception) {
        Log.d("String.md5Hashed", e.message ?: "")
        return null
    }
}
