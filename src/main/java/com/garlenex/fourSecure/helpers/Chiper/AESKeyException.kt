/*
 * Carries the byte length of a rejected AES key alongside the message.
 */
package com.garlenex.fourSecure.helpers.Chiper

class AESKeyException(message: String, val size : Int) : java.lang.Exception(message) {
}
