package com.garlenex.fourSecure.models

/**
 * How a password is encoded before it is sent; type is the "pw_encrypted" value.
 */
enum class EncodeType(val type: String) {
    None(""),
    Base64("base64"),
    MD5("hashed")
}
