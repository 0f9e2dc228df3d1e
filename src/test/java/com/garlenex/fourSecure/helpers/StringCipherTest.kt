/*
 * Checks the AES-128 string helpers and md5Hashed: a round trip with a matching key, the cutting
 * and padding of keys, a different key failing to restore the text, and the hex digests of fixed
 * inputs.
 */
package com.garlenex.fourSecure.helpers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored-credential cipher (AES-128, key from the device id) and the MD5 password hash. */
@RunWith(RobolectricTestRunner::class)
class StringCipherTest {

    @Test
    fun aesRoundTripsWithTheSameKeyOnly() {
        val plain = "{\"demo\":\"demo1234\",\"ünï\":\"ç\"}"
        // keys are cut or padded to 16 bytes
        val sealed = plain.encryptedWithAES128("5a1e7c0de5a1e7c0-longer-than-16")!!
        assertNotEquals(plain, sealed)
        // Decrypting with only the first 16 characters of the sealing key gives the text back, so
        // the rest of a longer key plays no part.
        assertEquals(plain, sealed.decryptedWithAES128("5a1e7c0de5a1e7c0"))
        // A short key and the same key padded with A characters to 16 are treated as one key.
        assertEquals(plain, plain.encryptedWithAES128("short")!!.decryptedWithAES128("shortAAAAAAAAAAA"))
        assertNotEquals(plain, sealed.decryptedWithAES128("another-device-id"))
    }

    @Test
    fun md5GivesTheLowerCaseHexDigest() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", "".md5Hashed())
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5Hashed())
        // The non-ASCII input ties the digest to the byte encoding md5Hashed uses for the string.
        assertEquals("82c81e1208ef287416f23e0f15e7e2ed", "pässwort".md5Hashed())
    }
}
