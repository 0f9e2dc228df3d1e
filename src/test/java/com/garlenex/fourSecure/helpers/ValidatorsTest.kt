/*
 * Pins down which ValidationException each ValidatorType raises for a given input and, where
 * several could apply, which one wins. refusal turns a call of validated into null on acceptance
 * or into the class of the thrown exception, so each assertion compares a single outcome. min and
 * max default to 0 and 63 unless a test passes its own bounds.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the form validators accept and refuse, and which refusal comes first. */
@RunWith(RobolectricTestRunner::class)
class ValidatorsTest {
    /**
     * On acceptance, validated must also return the value unchanged. The assertEquals inside the
     * try throws AssertionError, which is not an Exception, so a changed value fails the test
     * instead of being reported as a refusal.
     */
    private fun refusal(value: String, type: ValidatorType, min: Int = 0, max: Int = 63): Class<*>? =
        try {
            assertEquals(value, value.validated(type, min, max)); null
        } catch (e: Exception) {
            e.javaClass
        }

    @Test
    fun userNames() {
        assertEquals(null, refusal("demo_user1", ValidatorType.username, 4))
        assertEquals(ValidationException.IsEmptyException::class.java, refusal("", ValidatorType.username, 4))
        // too short is told before the special characters
        assertEquals(ValidationException.LengthLimitException::class.java, refusal("a@", ValidatorType.username, 4))
        // Sixty-four characters is one over the default max of 63.
        assertEquals(ValidationException.LengthLimitException::class.java, refusal("x".repeat(64), ValidatorType.username))
        assertEquals(ValidationException.ContainsSpecialCharException::class.java, refusal("demo!user", ValidatorType.username))
        // A dot counts as a special character for usernames as well.
        assertEquals(ValidationException.ContainsSpecialCharException::class.java, refusal("demo.user", ValidatorType.username))
    }

    @Test
    fun passwordsAndTheirConfirmation() {
        // Spaces and punctuation pass the password type with min 6.
        assertEquals(null, refusal("p@ss w0rd!", ValidatorType.password, 6))
        assertEquals(ValidationException.LengthLimitException::class.java, refusal("abc", ValidatorType.password, 6))
        // 17 characters exceed the max of 16 given here.
        assertEquals(ValidationException.LengthLimitException::class.java, refusal("x".repeat(17), ValidatorType.password, 6, 16))
        assertEquals(null, refusal("Secret12", ValidatorType.confirmPassword("Secret12")))
        // The confirmation is compared case-sensitively with the password given to
        // confirmPassword, so secret12 against Secret12 is refused.
        assertEquals(ValidationException.ConfirmPasswordNotMatchPasswordException::class.java,
            refusal("secret12", ValidatorType.confirmPassword("Secret12")))
    }

    @Test
    fun emailsAndPlainNames() {
        assertEquals(null, refusal("First.Last-1@mail.example.COM", ValidatorType.email))
        assertEquals(ValidationException.InvalidFormatException::class.java, refusal("name@host", ValidatorType.email))
        assertEquals(ValidationException.InvalidFormatException::class.java, refusal("name@host.museum", ValidatorType.email))
        // 60 + 6 = 66 characters, above the default max of 63, so the length refusal is expected.
        assertEquals(ValidationException.LengthLimitException::class.java, refusal("a".repeat(60) + "@b.com", ValidatorType.email))
        assertTrue("x@y.de".isEmailValid())
        // isEmailValid is called directly, without bounds, and refuses a space in the local part.
        assertFalse("x y@y.de".isEmailValid())

        assertEquals(null, refusal("Living room 2", ValidatorType.normal))
        assertEquals(ValidationException.IsEmptyException::class.java, refusal("", ValidatorType.normal))
        // This name, with an apostrophe and angle brackets, is refused as containing special
        // characters.
        assertEquals(ValidationException.ContainsSpecialCharException::class.java, refusal("Kid's <room>", ValidatorType.normal))
    }
}
